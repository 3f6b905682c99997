/*
 * Draws a row of four or six password dots on a Canvas and animates them from a shared
 * SimpleLockState. SimpleLock compares the requested count with the state's shownCount and starts
 * per-dot coroutines, springIn or fadeOut, that write fill, scale and glow values into the dot
 * states. The Canvas reads those values, plus shakeX, fallY, failCount and failing, on every draw.
 * Each dot keeps its running job, so a new animation cancels the old one before writing the same
 * fields. shakeAt maps a progress fraction to a horizontal offset by interpolating a keyframe
 * table.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max

private const val FAIL_DURATION_MS = 800
private const val FALL_HEIGHT_PX = 150f
private const val FALL_SPEED_PX = 250f
/**
 * Assumed frame length, used to turn a count of per-frame glow steps into a tween duration in
 * milliseconds.
 */
private const val FRAME_MS = 16f
private const val GLOW_FADE_IN_END = 0.4f
private const val GLOW_FADE_OUT_STEP = 0.05882353f
/**
 * Upper bound for a dot's drawn scale, which lets the under-damped AddSpring overshoot show
 * without growing without limit.
 */
private const val MAX_DOT_SCALE = 1.2f
private const val MORPH_DURATION_MS = 230

/**
 * Creates and remembers a [SimpleLockState] for [SimpleLock].
 */
@Composable
fun rememberSimpleLockState(): SimpleLockState = remember { SimpleLockState() }

/**
 * A compact password indicator shaped from four or six circular dots.
 *
 * [filledCount] is clamped to [type]'s dot count. When [glowEffect] is true,
 * newly filled dots enter with a spring and a trailing glow, and a dot removed
 * by a decrease of one shrinks away with a spring. Other reductions, including
 * a clear to zero, fade the filling out over 230 ms.
 *
 * Each change of the state's haptic request plays a short triple vibration
 * when [hapticFeedbackEnabled] is true.
 */
@Composable
fun SimpleLock(
    filledCount: Int,
    modifier: Modifier = Modifier,
    type: SimpleLockType = SimpleLockType.Four,
    state: SimpleLockState = rememberSimpleLockState(),
    glowEffect: Boolean = false,
    hapticFeedbackEnabled: Boolean = true,
    colors: SimpleLockColors = SimpleLockDefaults.colors(),
    contentDescription: String? = null,
) {
    val dotCount = type.count
    val requestedCount = filledCount.coerceIn(0, dotCount)
    // Dot jobs are launched in this composition-wide scope rather than in the LaunchedEffect, so a
    // running dot animation keeps going when the effect restarts for the next count change.
    val scope = rememberCoroutineScope()
    val haptic = rememberCouiHaptic()
    val currentHapticFeedbackEnabled by rememberUpdatedState(hapticFeedbackEnabled)
    val currentHaptic by rememberUpdatedState(haptic)

    LaunchedEffect(state) {
        // drop(1) skips the value present when collection starts, so only later changes vibrate.
        // The updated-state delegates let this long-lived collector see the latest flag and haptic
        // without restarting.
        snapshotFlow { state.hapticRequest }.drop(1).collect {
            if (currentHapticFeedbackEnabled) {
                currentHaptic(CouiHapticEffect.ShortTripleVibrate)
            }
        }
    }

    LaunchedEffect(state, requestedCount, glowEffect) {
        val previous = state.shownCount
        state.shownCount = requestedCount
        // shownCount is updated before this early return, so changes made during a failure are
        // recorded but not animated. After the failure, the next change starts from the real
        // count.
        if (state.failing || previous == requestedCount) return@LaunchedEffect

        if (requestedCount > previous) {
            // Each newly filled index is started separately. For example, going from 1 to 3 starts
            // dots 1 and 2.
            for (index in previous until requestedCount) {
                val dot = state.dots[index]
                if (glowEffect) springIn(dot, scope) else dot.snap(true)
            }
        } else if (requestedCount == previous - 1) {
            fadeOut(state.dots[requestedCount], scope, glowEffect)
        } else {
            for (index in requestedCount until previous) fadeOut(state.dots[index], scope, false)
        }
    }

    val density = LocalDensity.current
    // Extra room below the dots for the failure fall animation.
    val fallRoom = with(density) { FALL_HEIGHT_PX.toDp() }
    // The gradient is built once with a radius of 1 around the origin, and each draw scales it up
    // to the glow size with a transform.
    val calendarGlowBrush = remember {
        Brush.radialGradient(*GlowStops, center = Offset.Zero, radius = 1f)
    }

    val totalHeight = SimpleLockDefaults.dotSize + fallRoom
    val sizedModifier = modifier.fillMaxWidth().height(totalHeight)
    val semanticsModifier = if (contentDescription != null) {
        Modifier.semantics { this.contentDescription = contentDescription }
    } else Modifier

    Canvas(sizedModifier.then(semanticsModifier)) {
        val dotSizePx = SimpleLockDefaults.dotSize.toPx()
        val spacingPx = SimpleLockDefaults.dotSpacing.toPx()
        val radius = dotSizePx / 2f
        // The total width of the dot row, which is centred horizontally. Four dots take four dot
        // widths plus three gaps.
        val contentWidth = dotCount * dotSizePx + (dotCount - 1) * spacingPx
        val startX = (size.width - contentWidth) / 2f
        val fallDelays = if (dotCount == 4) FallDelayFour else FallDelaySix
        val glowRadius = radius + SimpleLockDefaults.glowOffset.toPx()

        repeat(dotCount) { index ->
            val centreX = startX + index * (dotSizePx + spacingPx) + radius + state.shakeX
            val centre = Offset(centreX, radius)
            val dot = state.dots[index]
            // A fully filled, unscaled, glow-free dot covers its outline, so the outline is
            // skipped. During a failure it is always drawn.
            val animatedDotIsSettled = !state.failing &&
                dot.fill >= 1f && dot.scale == 1f && dot.glowAlpha <= 0f
            if (!animatedDotIsSettled) {
                drawCircle(colors.outlinedColor, radius, centre)
            }

            if (state.failing) {
                if (index >= state.failCount) return@repeat
                // Each dot starts falling only once fallY passes its own delay. For example, with
                // fallY 100, dot 2 (delay 91) has fallen 9 px and is drawn at alpha 1 - 9/150 =
                // 0.94.
                val localFall = max(0f, state.fallY - fallDelays[index])
                val alpha = (1f - localFall / FALL_HEIGHT_PX).coerceIn(0f, 1f)
                if (alpha > 0f) {
                    drawCircle(colors.filledColor, radius, Offset(centreX, radius + localFall), alpha)
                }
            } else {
                val fill = dot.fill.coerceIn(0f, 1f)
                if (fill > 0f) {
                    val dotScale = dot.scale.coerceIn(0f, MAX_DOT_SCALE)
                    if (dotScale > 0f) drawCircle(colors.filledColor, radius * dotScale, centre, fill)
                }
                if (glowEffect && dot.glowAlpha > 0f && dot.glowScale > 0f) {
                    // The unit-radius brush circle is scaled so it ends at glowRadius times the
                    // dot's glowScale. The gradient goes transparent from 0.54 of that radius
                    // outward.
                    val targetScale = dot.glowScale * glowRadius
                    withTransform({ translate(centre.x, centre.y); scale(targetScale, targetScale, Offset.Zero) }) {
                        drawCircle(calendarGlowBrush, 1f, Offset.Zero, dot.glowAlpha.coerceIn(0f, 1f))
                    }
                }
            }
        }
    }
}

private fun springIn(dot: SimpleLockDotState, scope: CoroutineScope) {
    // Cancelling first stops a fadeOut or an earlier springIn from writing to the same dot fields
    // while this animation runs.
    dot.job?.cancel()
    dot.fill = 0f; dot.scale = 0f; dot.glowScale = 0f; dot.glowAlpha = 0f
    dot.job = scope.launch {
        val calendarGlowTimeline = Animatable(0f)
        val timelineJob = launch {
            calendarGlowTimeline.animateTo(1f, tween(MORPH_DURATION_MS, 0, SimpleLockGlowEasing))
        }
        val addAnimation = Animatable(0f)
        var lastSpringValue = 0f
        // The spring drives scale, fill and glowScale together. glowAlpha follows the 230 ms
        // timeline: it tracks the spring until the timeline reaches 0.4, then holds at 1. After
        // that it drops each frame by twice the spring's movement, or by at least the fixed step.
        addAnimation.animateTo(1f, AddSpring) {
            dot.scale = max(0f, value)
            dot.glowScale = max(0f, value)
            dot.fill = value.coerceIn(0f, 1f)
            dot.glowAlpha = when {
                calendarGlowTimeline.value <= GLOW_FADE_IN_END -> value.coerceIn(0f, 1f)
                calendarGlowTimeline.value < 1f -> 1f
                else -> {
                    val overshoot = abs(value - lastSpringValue)
                    (dot.glowAlpha - max(overshoot * 2f, GLOW_FADE_OUT_STEP)).coerceIn(0f, 1f)
                }
            }
            lastSpringValue = value
        }
        // Waits for the timeline so that the leftover fade below starts only after the morph
        // duration has ended.
        timelineJob.join()

        if (dot.glowAlpha > 0f) {
            // Converts the remaining alpha into the number of fixed steps, times 16 ms. For
            // example, alpha 0.5 gives 0.5 / 0.0588 ≈ 8.5 steps, or 136 ms.
            val duration = (dot.glowAlpha / GLOW_FADE_OUT_STEP * FRAME_MS).toInt()
            Animatable(dot.glowAlpha).animateTo(0f, tween(duration, 0, LinearEasing)) {
                dot.glowAlpha = value
            }
        }
    }
}

private fun fadeOut(dot: SimpleLockDotState, scope: CoroutineScope, glowEffect: Boolean) {
    dot.job?.cancel()
    // Fill is captured before launching, so the fade starts from the dot's current partial value
    // rather than jumping to full.
    val frozenFill = dot.fill
    dot.glowAlpha = 0f; dot.glowScale = 0f
    dot.job = scope.launch {
        if (glowEffect) {
            val frozenScale = dot.scale
            Animatable(1f).animateTo(0f, RemoveSpring) {
                dot.scale = max(0f, value * frozenScale)
                dot.fill = (value * frozenFill).coerceIn(0f, 1f)
            }
        } else {
            // The plain fade keeps the dot at full size and lowers only its alpha, through fill.
            dot.scale = 1f
            Animatable(frozenFill).animateTo(0f, tween(MORPH_DURATION_MS, 0, SimpleLockEase)) { dot.fill = value }
        }
    }
}

/**
 * Linearly interpolates between ShakePoints. Fraction 0.5 gives raw 3.5, so the result is halfway
 * from 14 to -8, which is 3.
 */
internal fun shakeAt(fraction: Float): Float {
    val raw = fraction.coerceIn(0f, 1f) * (ShakePoints.lastIndex)
    // At fraction 1, raw is 7. Capping the index at 6 keeps index + 1 inside the array, so the
    // result is the last point, 0.
    val index = raw.toInt().coerceAtMost(ShakePoints.size - 2)
    val local = raw - index
    return ShakePoints[index] + (ShakePoints[index + 1] - ShakePoints[index]) * local
}

private val ShakePoints = floatArrayOf(0f, 30f, -28f, 14f, -8f, 4f, -3f, 0f)
private val FallDelayFour = floatArrayOf(0f, 38.5f, 91f, 63f)
private val FallDelaySix = floatArrayOf(0f, 38.5f, 91f, 63f, 38.5f, 70f)
/**
 * The glow stays solid white to 0.155 of the radius, fades through decreasing alpha, and is
 * transparent from 0.54 outward.
 */
private val GlowStops = arrayOf(
    0.0f to Color.White,
    0.155f to Color.White,
    0.172f to Color.White.copy(0.435f),
    0.21f to Color.White.copy(0.306f),
    0.233f to Color.White.copy(0.247f),
    0.26f to Color.White.copy(0.196f),
    0.294f to Color.White.copy(0.149f),
    0.35f to Color.White.copy(0.082f),
    0.39f to Color.White.copy(0.055f),
    0.433f to Color.White.copy(0.031f),
    0.49f to Color.White.copy(0.012f),
    0.54f to Color.Transparent,
    1f to Color.Transparent,
)
private val SimpleLockEase = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
/**
 * A cosine ease-in-out: fraction 0 gives 0, 0.5 gives 0.5, and 1 gives 1.
 */
private val SimpleLockGlowEasing = Easing { fraction: Float ->
    val x = fraction + 1f
    (cos(x * PI.toFloat()) / 2f) + 0.5f
}
/**
 * A damping ratio of 0.5 makes the add spring overshoot past 1 before settling, while RemoveSpring
 * is critically damped and shrinks without bouncing.
 */
private val AddSpring = spring<Float>(dampingRatio = 0.5f, stiffness = 322.27f)
private val RemoveSpring = spring<Float>(dampingRatio = 1f, stiffness = 322.27f)
