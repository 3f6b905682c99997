/*
 * Runs the wrapped spring and rescales its output past the target after a fast release, so the
 * sheet overshoots by a scaled amount instead of the raw spring amount. Duration is taken from the
 * spring as is. Value and velocity are both recomputed at the same play time and get the same
 * factor, which keeps them consistent.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.VectorizedFiniteAnimationSpec

internal class BottomSheetSettleVectorizedSpec<V : AnimationVector> internal constructor(
    private val spring: VectorizedFiniteAnimationSpec<V>,
    private val dampUpward: Boolean,
    private val dampDownward: Boolean,
) : VectorizedFiniteAnimationSpec<V> {

    private fun overshootFactor(
        value: Float,
        initialValue: V,
        targetValue: V,
        initialVelocity: V,
    ): Float {
        val from = initialValue.firstValue()
        val to = targetValue.firstValue()
        val velocity = initialVelocity.firstValue()

        // At most one case can hold, since from > to and from < to exclude each other, and each
        // needs the spring to have already crossed to.
        val upViolation = dampUpward && velocity < -ShakeHandVelocity && from > to && value < to
        val downViolation = dampDownward && velocity > ShakeHandVelocity && from < to && value > to
        return if (upViolation || downViolation) ShakeHandFactor else 1f
    }

    override fun getDurationNanos(initialValue: V, targetValue: V, initialVelocity: V): Long =
        spring.getDurationNanos(initialValue, targetValue, initialVelocity)

    @Suppress("UNCHECKED_CAST")
    override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: V,
        targetValue: V,
        initialVelocity: V,
    ): V {
        val springIn = spring.getValueFromNanos(playTimeNanos, initialValue, targetValue, initialVelocity)
        val s = springIn.firstValue()
        val f = overshootFactor(s, initialValue, targetValue, initialVelocity)
        val target = targetValue.firstValue()
        // This scales the distance from the target: with target 0, spring value -20 and a factor
        // of 0.5, the result is -10. Outside an overshoot, the spring value passes through
        // untouched.
        return vectorOf(if (f == 1f) s else target + (s - target) * f) as V
    }

    @Suppress("UNCHECKED_CAST")
    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: V,
        targetValue: V,
        initialVelocity: V,
    ): V {
        val springVel = spring.getVelocityFromNanos(playTimeNanos, initialValue, targetValue, initialVelocity)
        val v = springVel.firstValue()
        // The factor comes from the spring position, so velocity is scaled exactly when the
        // position is.
        val x = spring.getValueFromNanos(playTimeNanos, initialValue, targetValue, initialVelocity).firstValue()
        val f = overshootFactor(x, initialValue, targetValue, initialVelocity)
        return vectorOf(if (f == 1f) v else v * f) as V
    }
}
