/*
 * Drives the animated parameters of a conic light mask: a five-value shape and two alpha values,
 * each blended between a start snapshot and a target by its own 0-to-1 fraction. transitionTo sets
 * the public mode right away, then animate snapshots what is currently shown, installs the new
 * targets and runs both springs together until they settle. The getters read the blend on every
 * access, so a frame drawn mid-spring sees in-between values. An Off transition keeps the mask
 * visible until its fade ends, and resetToOff jumps straight to Off without animating.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 圆锥光遮罩的状态机。所有过渡都在这里完成：把 5 维几何形状 + 2 维 alpha
 * [Animatable]（SpringSpec）从“出发快照”插值到“目标状态”，动画随插值值实时刷新。
 */
class ConicLightState {

    // 插值进度：0 为出发快照，1 为目标值。
    private val shapeFraction = Animatable(initialValue = 1f)
    /**
     * Both fractions start at 1, so before any transition the getters return the target arrays,
     * which hold the Off values.
     */
    private val alphaFraction = Animatable(initialValue = 1f)

    // 出发快照与目标值。
    private val shapeFrom = FloatArray(SHAPE_COUNT)
    /**
     * Seeded with the Off values so the first reads match the Off mode; shapeFrom stays zero until
     * animate fills it.
     */
    private val shapeTo = floatArrayOf(
        OFF_HEIGHT,
        OFF_HEIGHT_FALLOFF,
        OFF_CONE_K,
        OFF_CONE_K,
        OFF_W0,
    )
    private val alphaFrom  = FloatArray(ALPHA_COUNT)
    private val alphaTo = floatArrayOf(OFF_ALPHA, OFF_ALPHA)

    /**
     * Changed only in transitionTo and resetToOff, and set before any animation starts.
     */
    var mode by mutableStateOf(ConicLightMode.Off)
        private set

    /** 淡出过渡正在绘制（保持 UI 可见以完成退场动画）。 */
    private var transitionDrawing by mutableStateOf(false)

    /**
     * Stays true while a fade to Off runs, so the mask is still drawn after mode has already
     * become Off.
     */
    val isVisible: Boolean get() = mode != ConicLightMode.Off || transitionDrawing

    // ── 实时参数（spring 中途每帧读，即时反映插值）──────────────
    val baseHeight: Float          get() = shape(0)
    val baseHeightFalloff: Float   get() = shape(1)
    val coneK: Float               get() = shape(2)
    val secondConeK: Float         get() = shape(3)
    val w0: Float                  get() = shape(4)
    val alpha1: Float              get() = alpha(0)
    val alpha2: Float              get() = alpha(1)

    /**
     * The fraction is clamped before blending. Example: from 0.1, to 0.6, fraction 0.5 gives 0.35.
     */
    private fun shape(index: Int) = lerp(shapeFrom[index], shapeTo[index], shapeFraction.value.coerceIn(0f, 1f))
    private fun alpha(index: Int) = lerp(alphaFrom[index], alphaTo[index], alphaFraction.value.coerceIn(0f, 1f))

    suspend fun transitionTo(
        target: ConicLightMode,
        playW0: Float,
        dragW0: Float,
        dragHeight: Float,
    ) {
        // Read before mode is overwritten, because an Off request from an unlit state must skip
        // the fade.
        val wasLit = mode != ConicLightMode.Off
        mode = target
        when (target) {
            ConicLightMode.Playing -> {
                // Clears any fade flag left by an Off transition this call interrupts, since the
                // target is lit.
                transitionDrawing = false
                animate(
                    shape = floatArrayOf(
                        PLAY_HEIGHT,
                        PLAY_HEIGHT_FALLOFF,
                        PLAY_CONE_K,
                        PLAY_CONE_K,
                        playW0,
                    ),
                    alpha1 = PLAY_ALPHA1,
                    alpha2 = PLAY_ALPHA2,
                    shapeSpec = EnterPlayShapeSpec,
                    alphaSpec = EnterPlayAlphaSpec,
                )
            }
            ConicLightMode.Dragging -> {
                transitionDrawing = false
                animate(
                    shape = floatArrayOf(
                        dragHeight,
                        DRAG_HEIGHT_FALLOFF,
                        DRAG_CONE_K,
                        DRAG_CONE_K,
                        dragW0,
                    ),
                    alpha1 = DRAG_ALPHA,
                    alpha2 = DRAG_ALPHA,
                    shapeSpec = EnterDragSpec,
                    alphaSpec = EnterDragSpec,
                )
            }
            ConicLightMode.Off -> {
                // Already Off, so there is nothing to fade and the call returns without animating.
                if (!wasLit) return
                transitionDrawing = true
                try {
                    animate(
                        shape = floatArrayOf(
                            OFF_HEIGHT,
                            OFF_HEIGHT_FALLOFF,
                            OFF_CONE_K,
                            OFF_CONE_K,
                            OFF_W0,
                        ),
                        alpha1 = OFF_ALPHA,
                        alpha2 = OFF_ALPHA,
                        shapeSpec = FadeOutSpec,
                        alphaSpec = FadeOutSpec,
                    )
                } finally {
                    // Runs on completion or cancellation. If a newer call has switched mode to a
                    // lit state, the flag is left alone.
                    if (mode == ConicLightMode.Off) transitionDrawing = false
                }
            }
        }
    }

    /**
     * Jumps to Off with no animation: with both fractions at 1, the getters return the Off targets
     * whatever the start snapshots hold.
     */
    suspend fun resetToOff() {
        mode = ConicLightMode.Off
        transitionDrawing = false
        shapeTo[0] = OFF_HEIGHT
        shapeTo[1] = OFF_HEIGHT_FALLOFF
        shapeTo[2] = OFF_CONE_K
        shapeTo[3] = OFF_CONE_K
        shapeTo[4] = OFF_W0
        alphaTo[0] = OFF_ALPHA
        alphaTo[1] = OFF_ALPHA
        shapeFraction.snapTo(1f)
        alphaFraction.snapTo(1f)
    }

    private suspend fun animate(
        shape: FloatArray,
        alpha1: Float,
        alpha2: Float,
        shapeSpec: AnimationSpec<Float>,
        alphaSpec: AnimationSpec<Float>,
    ) {
        // Must run before copyInto and snapTo, because shape(i) still blends the old targets at
        // the old fraction. This lets an interrupted transition continue from the values on
        // screen.
        for (i in 0 until SHAPE_COUNT) shapeFrom[i] = shape(i)
        for (i in 0 until ALPHA_COUNT) alphaFrom[i] = alpha(i)
        shape.copyInto(shapeTo)
        alphaTo[0] = alpha1
        alphaTo[1] = alpha2
        // At 0 the getters return the snapshot just taken, so the new transition starts without a
        // jump.
        shapeFraction.snapTo(0f)
        alphaFraction.snapTo(0f)
        // Suspends until both springs finish. Cancelling the caller cancels both springs.
        coroutineScope {
            launch { shapeFraction.animateTo(1f, shapeSpec) }
            launch { alphaFraction.animateTo(1f, alphaSpec) }
        }
    }

    private companion object {
        const val SHAPE_COUNT = 5
        const val ALPHA_COUNT = 2

        const val OFF_HEIGHT = 0.1f
        const val OFF_HEIGHT_FALLOFF = 0f
        const val OFF_CONE_K = 0f
        const val OFF_W0 = 0f
        const val OFF_ALPHA = 0f

        const val PLAY_HEIGHT = 0.6f
        const val PLAY_HEIGHT_FALLOFF = 0.6f
        const val PLAY_CONE_K = 0.2f
        const val PLAY_ALPHA1 = 1f
        const val PLAY_ALPHA2 = 0.6f

        const val DRAG_HEIGHT_FALLOFF = 2f
        const val DRAG_CONE_K = 0f
        const val DRAG_ALPHA = 0.3f

        /**
         * Critically damped springs on the 0-to-1 fraction that settle within 1/10,000. The drag
         * and fade-out specs use the same stiffness.
         */
        val EnterPlayShapeSpec: SpringSpec<Float> = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 48.74f, visibilityThreshold = 1f / 10_000f)
        val EnterPlayAlphaSpec: SpringSpec<Float> = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 438.65f, visibilityThreshold = 1f / 10_000f)
        val EnterDragSpec: SpringSpec<Float>      = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 246.74f, visibilityThreshold = 1f / 10_000f)
        val FadeOutSpec: SpringSpec<Float>        = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 246.74f, visibilityThreshold = 1f / 10_000f)
    }
}
