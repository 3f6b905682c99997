/*
 * Animates a press-scale effect: a Compose modifier drives a 0-to-1 progress with springs chosen
 * by the layer's aspect ratio, and maps that progress onto a uniform scale inside a graphics
 * layer. Layers whose long side is more than twice the short side use the Candy springs; all
 * others use the Jelly ones. The modifier's effect and its graphicsLayer block share a remembered
 * float array. The draw block writes the layer size in dp, and the effect reads that size to build
 * its spring. The effect also stores the running velocity, so a release can start from the
 * velocity an interrupted press left behind.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.max

/**
 * Compared with pressAspectRatio using a strict greater-than, so a ratio of exactly 2 still
 * selects Jelly.
 */
val PressAspectRatioThreshold = 2f

val PressMinimumVisibleChange = 0.001f

/**
 * Release uses a finer threshold than press, so the bouncy hand-up spring runs until a smaller
 * change before it settles.
 */
val PressHandUpMinimumVisibleChange = 0.0001f

/**
 * Only the damping and stiffness of these four springs are used by pressFractionSpring; their
 * default visibility threshold is replaced there.
 */
private val JellyPressSpring = spring<Float>(dampingRatio = 1f, stiffness = 631.65f)

private val JellyReleaseSpring = spring<Float>(dampingRatio = 0.4f, stiffness = 157.91f)

private val CandyPressSpring = spring<Float>(dampingRatio = 1f, stiffness = 438.65f)

private val CandyReleaseSpring = spring<Float>(dampingRatio = 0.5f, stiffness = 157.91f)

/**
 * Variants with explicit visibility thresholds for animating a scale value directly, returned only
 * by pressScaleSpring.
 */
private val JellyPressScaleSpring =
    spring(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = 631.65f,
        visibilityThreshold = PressMinimumVisibleChange,
    )

private val JellyReleaseScaleSpring =
    spring(
        dampingRatio = 0.4f,
        stiffness = 157.91f,
        visibilityThreshold = PressHandUpMinimumVisibleChange,
    )

private val CandyPressScaleSpring =
    spring(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = 438.65f,
        visibilityThreshold = PressMinimumVisibleChange,
    )

private val CandyReleaseScaleSpring =
    spring(
        dampingRatio = 0.5f,
        stiffness = 157.91f,
        visibilityThreshold = PressHandUpMinimumVisibleChange,
    )

/**
 * Floor for the press amount, so dividing thresholds by it cannot divide by zero or go negative
 * when the target scale is 1 or more.
 */
private val MinPressAmount = 0.001f

/**
 * Long side over short side, always at least 1, so 300x100 and 100x300 both give 3 (Candy); a zero
 * or negative side gives 1 (Jelly).
 */
fun pressAspectRatio(width: Float, height: Float): Float {
    if (width <= 0f || height <= 0f) return 1f
    return max(width / height, height / width)
}

fun pressSpring(width: Float, height: Float, pressed: Boolean): SpringSpec<Float> {
    val isCandy = pressAspectRatio(width, height) > PressAspectRatioThreshold
    return when {
        isCandy && pressed -> CandyPressSpring
        isCandy -> CandyReleaseSpring
        pressed -> JellyPressSpring
        else -> JellyReleaseSpring
    }
}

/**
 * Same aspect-ratio and press-state selection as pressSpring, but returns the springs that carry
 * scale-sized visibility thresholds.
 */
fun pressScaleSpring(width: Float, height: Float, pressed: Boolean): SpringSpec<Float> =
    when {
        pressAspectRatio(width, height) > PressAspectRatioThreshold && pressed ->
            CandyPressScaleSpring

        pressAspectRatio(width, height) > PressAspectRatioThreshold -> CandyReleaseScaleSpring
        pressed -> JellyPressScaleSpring
        else -> JellyReleaseScaleSpring
    }

/**
 * The animated value is a progress fraction, and the visible scale change is (1 - targetScale)
 * times it, so the threshold is divided by that amount. If pressTargetScale returned 0.9, the
 * press threshold would become 0.001 / 0.1 = 0.01 of progress.
 */
private fun pressFractionSpring(width: Float, height: Float, pressed: Boolean): SpringSpec<Float> {
    val base = pressSpring(width, height, pressed)
    val amount = (1f - COUIMaterialEffect.pressTargetScale(width, height)).coerceAtLeast(MinPressAmount)
    return spring(
        dampingRatio = base.dampingRatio,
        stiffness = base.stiffness,
        visibilityThreshold =
            (if (pressed) PressMinimumVisibleChange else PressHandUpMinimumVisibleChange) / amount,
    )
}

/**
 * Applies the COUI pressed scale, sized from the layer dimensions in dp.
 * This modifier does not handle pointer input itself.
 */
@Composable
fun Modifier.couiPressScale(
    pressed: Boolean,
    enabled: Boolean = true,
): Modifier {
    // Press progress: 0 at rest, 1 fully pressed.
    val scale = remember { Animatable(0f) }
    // [widthDp, heightDp, velocity]
    val dimensions = remember { floatArrayOf(0f, 0f, 0f) }

    // Keyed on both inputs, so any change cancels the running animation and animates on from the
    // current progress.
    LaunchedEffect(pressed, enabled) {
        val targetPressed = enabled && pressed
        val targetProgress = if (targetPressed) 1f else 0f
        // A press always starts from rest; a release inherits the velocity recorded by an
        // interrupted press.
        val initialVelocity = if (targetPressed) 0f else dimensions[2]
        dimensions[2] = initialVelocity
        // Skips when already settled at the target, such as the first composition while unpressed
        // (value 0, target 0, velocity 0).
        if (scale.value == targetProgress && initialVelocity == 0f) return@LaunchedEffect
        // Uses the last size the draw block recorded; before the first draw both sides are 0, so
        // pressAspectRatio returns 1 and Jelly is chosen.
        scale.animateTo(
            targetValue = targetProgress,
            animationSpec = pressFractionSpring(dimensions[0], dimensions[1], targetPressed),
            initialVelocity = initialVelocity,
        ) {
            // Records velocity every frame, because cancellation ends this block without reaching
            // the reset below.
            dimensions[2] = velocity
        }
        // Reached only when the animation finishes, so the next release starts from zero velocity.
        dimensions[2] = 0f
    }

    // Progress is read inside the layer block, so changes update the layer properties rather than
    // the modifier chain.
    return this.graphicsLayer {
        val widthDp = size.width / density
        val heightDp = size.height / density
        dimensions[0] = widthDp
        dimensions[1] = heightDp
        val progress = scale.value
        // At rest the scale is exactly 1, and pressTargetScale is not called.
        if (progress == 0f) {
            scaleX = 1f
            scaleY = 1f
        } else {
            // Linear interpolation from 1 toward the target: with a target of 0.9 and progress 0.5
            // this gives 0.95; an underdamped release overshooting to negative progress briefly
            // gives a scale above 1.
            val pressScale =
                (COUIMaterialEffect.pressTargetScale(widthDp, heightDp) - 1f) * progress + 1f
            scaleX = pressScale
            scaleY = pressScale
        }
    }
}
