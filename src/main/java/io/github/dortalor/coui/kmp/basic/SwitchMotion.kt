/*
 * Holds the switch's motion constants and math helpers. The toggle, drag and attach springs come
 * from TouchMotion and share a 0.0015 threshold, while the state-effect spring uses 0.001. The
 * object also holds a transform velocity and formulas for thumb stretch, colour blending and
 * picking the end a released thumb snaps to. Settle code divides transformVelocity by the travel
 * to get a fraction-per-second limit and passes it to attachTarget.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.SpringSpec
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.effect.TouchMotion
import kotlin.math.abs

object SwitchMotion {
    val fractionVisibilityThreshold: Float
        get() = FractionVisibilityThreshold

    val toggleSpring: SpringSpec<Float>
        get() = ToggleSpring

    val dragSpring: SpringSpec<Float>
        get() = DragSpring

    val attachSpring: SpringSpec<Float>
        get() = AttachSpring

    val stateEffectSpring: SpringSpec<Float>
        get() = StateEffectSpring

    val transformVelocity: Dp
        get() = TransformVelocity

    /**
     * Fraction changes smaller than this count as settled, so fraction springs stop once within
     * 0.0015 of their target.
     */
    private val FractionVisibilityThreshold: Float = 0.0015f

    private val ToggleSpring: SpringSpec<Float> = TouchMotion.spring(
        response = 0.4f,
        bounce = 0.3f,
        visibilityThreshold = FractionVisibilityThreshold,
    )

    private val DragSpring: SpringSpec<Float> = TouchMotion.spring(
        response = 0.3f,
        bounce = 0.0f,
        visibilityThreshold = FractionVisibilityThreshold,
    )

    private val AttachSpring: SpringSpec<Float> = TouchMotion.spring(
        response = 0.4f,
        bounce = 0.2f,
        visibilityThreshold = FractionVisibilityThreshold,
    )

    private val StateEffectSpring: SpringSpec<Float> = TouchMotion.spring(
        response = 0.3f,
        bounce = 0.0f,
        visibilityThreshold = 1.0E-3f,
    )

    private val TransformVelocity: Dp = Dp(285.7143f)

    private const val StretchPeak: Float = 0.34725848f
    private const val StretchAmount: Float = 0.29999995f

    // Thumb scale grows linearly up to StretchPeak, then shrinks back to 1 at the end of travel.
    fun thumbStretch(fraction: Float): Float =
        if (fraction < StretchPeak) {
            // At the peak the scale reaches 1 + StretchAmount, about 1.3, and at fraction 0 it is
            // 1.
            1f + fraction / StretchPeak * StretchAmount
        } else {
            // At fraction 1 this gives exactly 1. At 0.5 it gives 1.3 - 0.1527/0.6527 × 0.3, about
            // 1.23.
            1f + StretchAmount - (fraction - StretchPeak) / (1f - StretchPeak) * StretchAmount
        }

    fun blendArgb(from: Color, to: Color, fraction: Float): Color {
        // This is a per-channel linear mix. With fraction 0.25 each channel is 75% of from plus
        // 25% of to, fraction 0 returns from's values and fraction 1 returns to's.
        val inverse = 1f - fraction
        return Color(
            red = from.red * inverse + to.red * fraction,
            green = from.green * inverse + to.green * fraction,
            blue = from.blue * inverse + to.blue * fraction,
            alpha = from.alpha * inverse + to.alpha * fraction,
        )
    }

    // Fast flings settle in their direction; otherwise the nearer end wins.
    fun attachTarget(
        fraction: Float,
        velocity: Float,
        velocityLimit: Float,
    ): Float =
        if (velocityLimit > 0f && abs(velocity) >= velocityLimit) {
            if (velocity > 0f) 1f else 0f
        } else {
            // The comparison is strict, so a thumb resting exactly at 0.5 goes to the unchecked
            // end.
            if (fraction > 0.5f) 1f else 0f
        }
}
