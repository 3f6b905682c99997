/*
 * Tracks the touch motion of one surface as Compose Animatables: a press scale, a rubber-band
 * translation per axis and a deform scale per axis. A gesture calls down first, then move for each
 * pointer step, with switchPointer when another pointer takes over, and release at the end. down
 * sets the drag baselines. When a scope is given and springs are still running, it also stops them
 * and saves their velocities. move turns the offset from the baselines into spring targets through
 * the TouchMotion curves, and release springs every axis back to rest. width and height are read
 * on each call for the deform cap and the hand-up spring.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import io.github.dortalor.coui.kmp.effect.TouchMotion.deadZonePx
import io.github.dortalor.coui.kmp.effect.TouchMotion.deformEffectiveDistance
import io.github.dortalor.coui.kmp.effect.TouchMotion.deformMaxScale
import io.github.dortalor.coui.kmp.effect.TouchMotion.deformMinimumVisibleChange
import io.github.dortalor.coui.kmp.effect.TouchMotion.deformRestEpsilon
import io.github.dortalor.coui.kmp.effect.TouchMotion.deformScale
import io.github.dortalor.coui.kmp.effect.TouchMotion.dragSpringBounce
import io.github.dortalor.coui.kmp.effect.TouchMotion.dragSpringResponse
import io.github.dortalor.coui.kmp.effect.TouchMotion.handUpBounce
import io.github.dortalor.coui.kmp.effect.TouchMotion.handUpInitialVelocity
import io.github.dortalor.coui.kmp.effect.TouchMotion.handUpSpring
import io.github.dortalor.coui.kmp.effect.TouchMotion.inverseRubberBand
import io.github.dortalor.coui.kmp.effect.TouchMotion.maxDeformRubberDistance
import io.github.dortalor.coui.kmp.effect.TouchMotion.maxStretchDistance
import io.github.dortalor.coui.kmp.effect.TouchMotion.rubberBand
import io.github.dortalor.coui.kmp.effect.TouchMotion.rubberCurveRatio
import io.github.dortalor.coui.kmp.effect.TouchMotion.rubberMinimumVisibleChange
import io.github.dortalor.coui.kmp.effect.TouchMotion.spring
import io.github.dortalor.coui.kmp.effect.TouchMotion.velocityScale
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Motion state shared by the touch effects: a press scale, two axis-independent rubber-band
 * translations and two deform scales.
 */
class TouchMotionState {
    val press = Animatable(1f, PressMinimumVisibleChange)
    val scaleX = Animatable(1f, deformMinimumVisibleChange)
    val scaleY = Animatable(1f, deformMinimumVisibleChange)
    val translationX = Animatable(0f, rubberMinimumVisibleChange)
    val translationY = Animatable(0f, rubberMinimumVisibleChange)
    var pressVelocity = 0f
    /** When false, [move] leaves the deform scales untouched. */
    var deformEnabled = true
    var touching by mutableStateOf(false)
    /** Surface size in px and dp. */
    var widthDp = 0f
    var heightDp = 0f
    var width = 0f
    var height = 0f
    var densityOrNull: Density? = null

    /**
     * Converts the dp limits to px with the receiver density on every access, so a density change
     * is picked up at the next call.
     */
    private val Density.maxStretch get() = maxStretchDistance.toPx()
    private val Density.maxDeform get() = maxDeformRubberDistance.toPx()

    /**
     * Velocity caught from an in-flight spring per axis (translationX, translationY, scaleX, scaleY);
     * NaN when there is none. Used once by the next drag step of that axis.
     */
    private val caughtVelocity = FloatArray(4) { Float.NaN }
    /**
     * Reads the saved velocity for this slot and clears it before launching. Only the first drag
     * step after down carries the caught velocity. Later steps call animateTo without one, so
     * Animatable continues from its own current velocity.
     */
    private fun dragTo(
        scope: CoroutineScope,
        axis: Animatable<Float, *>,
        index: Int,
        target: Float,
        spec: SpringSpec<Float>,
    ) {
        val v = caughtVelocity[index]
        caughtVelocity[index] = Float.NaN
        scope.launch {
            // A new animateTo on the same Animatable cancels the one still running, so each move
            // step retargets the spring instead of queueing behind it.
            if (v.isNaN()) axis.animateTo(target, spec) else axis.animateTo(target, spec, v)
        }
    }

    /** Drag baselines; [down] shifts them so a caught in-flight spring continues from its current value. */
    private var rubberStart = Offset.Zero
    private var deformStart = Offset.Zero
    private var lastPosition = Offset.Zero

    fun down(density: Density, position: Offset, scope: CoroutineScope? = null): Unit = with(density) {
        val stretchCap = maxStretch
        val rubberMoving = translationX.isRunning || translationY.isRunning
        // The baseline is set back by the drag distance that inverseRubberBand gives for the
        // current translation. For example, if translationX is 12 and that gives 30, rubberStart.x
        // becomes position.x - 30. The first move then continues from 12 instead of restarting
        // from zero.
        rubberStart = if (rubberMoving) {
            position - Offset(
                inverseRubberBand(translationX.value, rubberCurveRatio, stretchCap),
                inverseRubberBand(translationY.value, rubberCurveRatio, stretchCap),
            )
        } else {
            position
        }

        val deformMoving = scaleX.isRunning || scaleY.isRunning
        deformStart = if (deformMoving) {
            val cap = deformMaxScale(width, height)
            // Only the larger scale is inverted, and its distance is placed on that axis alone,
            // with ties going to X. The other axis gets a zero baseline offset.
            val dominantScale = if (scaleX.value >= scaleY.value) scaleX.value else scaleY.value
            val distance = deformEffectiveDistance(
                dominantScale,
                maxDeform,
                cap,
            )
            position - if (scaleX.value >= scaleY.value) Offset(distance, 0f) else Offset(0f, distance)
        } else {
            position
        }
        lastPosition = position
        // Stale velocities from an earlier gesture are cleared. Velocities are only caught when a
        // scope is given. Without one, running springs keep going, but the baselines are still
        // shifted.
        caughtVelocity.fill(Float.NaN)
        if (scope != null) {
            if (rubberMoving) {
                // Velocities are read here, before the stops are launched, so they are taken while
                // the springs are still moving.
                caughtVelocity[0] = translationX.velocity
                caughtVelocity[1] = translationY.velocity
                scope.launch { translationX.stop() }
                scope.launch { translationY.stop() }
            }
            if (deformMoving) {
                caughtVelocity[2] = scaleX.velocity
                caughtVelocity[3] = scaleY.velocity
                scope.launch { scaleX.stop() }
                scope.launch { scaleY.stop() }
            }
        }
    }

    /**
     * When another pointer takes over, the baselines move so the current displacement is kept;
     * the effects never jump to the new pointer.
     */
    fun switchPointer(newPosition: Offset) {
        // The offset between the last position and the baseline is kept. For example, lastPosition
        // (100,0) and rubberStart (60,0) give an offset of 40. A new pointer at (300,0) gives
        // rubberStart (260,0), so the vector stays 40.
        rubberStart = newPosition - (lastPosition - rubberStart)
        deformStart = newPosition - (lastPosition - deformStart)
        lastPosition = newPosition
    }

    fun move(density: Density, position: Offset, scope: CoroutineScope): Unit = with(density) {
        lastPosition = position
        val rubberVector = position - rubberStart
        val deformVector = position - deformStart
        // Spring that follows the finger while dragging.
        val dragResponse = dragSpringResponse
        val dragBounce = dragSpringBounce
        val spec = spring(dragResponse, dragBounce, rubberMinimumVisibleChange)

        val deadZone = deadZonePx
        // Once either component leaves the dead zone, both axes get new targets. Inside the dead
        // zone on both components, the translation targets are left as they were.
        if (abs(rubberVector.x) >= deadZone || abs(rubberVector.y) >= deadZone) {
            val cap = maxStretch
            dragTo(scope, translationX, 0, rubberBand(rubberVector.x, rubberCurveRatio, cap), spec)
            dragTo(scope, translationY, 1, rubberBand(rubberVector.y, rubberCurveRatio, cap), spec)
        }
        // When deform is off, move returns after the translation, and the scales keep whatever
        // value and animation they had.
        if (!deformEnabled) return
        val deformSpec = spring(dragResponse, dragBounce, deformMinimumVisibleChange)
        if (abs(deformVector.x) >= deadZone || abs(deformVector.y) >= deadZone) {
            // Both components of the deform vector go into deformScale together, with the px
            // deform distance and a cap derived from the surface size.
            val (targetX, targetY) = deformScale(
                deformVector.x,
                deformVector.y,
                maxDeform,
                deformMaxScale(width, height),
            )
            // Slots 2 and 3 match the scaleX and scaleY velocities saved in down.
            dragTo(scope, scaleX, 2, targetX, deformSpec)
            dragTo(scope, scaleY, 3, targetY, deformSpec)
        }
    }

    fun release(density: Density, velocityX: Float, velocityY: Float, scope: CoroutineScope): Unit = with(density) {
        // Release starts its own springs with explicit velocities, so any caught velocity is
        // dropped and no later move can reuse it.
        caughtVelocity.fill(Float.NaN)
        val vx = velocityX / 1000f * velocityScale
        val vy = velocityY / 1000f * velocityScale
        // The cap is clamped to at least 1 px before handUpInitialVelocity uses it.
        val cap = max(maxStretch, 1f)

        // Inside with(density), this.density is the pixel density factor of the receiver, so the
        // spring depends on both size and density.
        val (response, bounce) = handUpSpring(width, height, this.density)
        /**
         * Settles [animatable] to [restTarget]; the initial velocity is normalized against the
         * rubber cap and the remaining displacement.
         */
        fun handUp(animatable: Animatable<Float, *>, restTarget: Float, initialVelocity: Float, minimumVisibleChange: Float) {
            // The remaining distance to rest and the rubber cap shape the initial velocity. That
            // velocity then adjusts the base bounce through handUpBounce.
            val remaining = abs(animatable.value - restTarget)
            val v = handUpInitialVelocity(initialVelocity, cap, remaining)
            val spec = spring(response, handUpBounce(v, bounce), minimumVisibleChange)
            scope.launch {
                animatable.animateTo(restTarget, spec, v)
            }
        }
        // The same scaled velocity per axis drives both the translation spring and the scale
        // spring on that axis.
        handUp(translationX, 0f, vx, rubberMinimumVisibleChange)
        handUp(translationY, 0f, vy, rubberMinimumVisibleChange)
        for ((axis, velocity) in listOf(scaleX to vx, scaleY to vy)) {
            // Scale already at rest: snap instead of starting a spring.
            if (kotlin.math.abs(axis.value - 1f) < deformRestEpsilon) {
                scope.launch { axis.snapTo(1f) }
            } else {
                handUp(axis, 1f, velocity, deformMinimumVisibleChange)
            }
        }
    }
}
