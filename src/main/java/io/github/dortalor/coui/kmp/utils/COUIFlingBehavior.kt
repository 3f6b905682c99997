/*
 * Supplies a Compose fling behavior that feeds each position step of a COUIReboundOverScroller
 * fling into scrollBy and stops at a scroll edge, plus a remembered instance for composables.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 基于 COUIReboundOverScroller 的惯性滚动行为。
 */
class COUIFlingBehavior : FlingBehavior {

    /**
     * Returns the leftover velocity: the input when it is too small to fling, the scroller's
     * velocity where scrolling was cut short, or zero once the fling ends.
     */
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        if (abs(initialVelocity) <= MIN_FLING_VELOCITY) return initialVelocity

        var actualVelocityLeft = 0f

        var lastPosition = 0.0
        val overScroller = COUIReboundOverScroller()

        overScroller.runFling(0, initialVelocity.roundToInt()) { position, velocity ->
            val dominantPosition = position

            val deltaX = (dominantPosition - lastPosition).toFloat()
            lastPosition = dominantPosition

            val consumed = scrollBy(deltaX)
            // Losing over half a pixel of the requested delta counts as hitting the edge, and
            // returning false then ends runFling.
            val isEdgeReached = abs(deltaX - consumed) > EDGE_TOLERANCE

            if (isEdgeReached) actualVelocityLeft = velocity.toFloat()
            !isEdgeReached
        }

        return actualVelocityLeft
    }

    /**
     * All instances compare equal, so a fresh one is not seen as a changed behavior.
     */
    override fun equals(other: Any?): Boolean = other is COUIFlingBehavior

    override fun hashCode(): Int = COUIFlingBehavior::class.hashCode()

    private companion object {
        const val MIN_FLING_VELOCITY = 1f
        const val EDGE_TOLERANCE = 0.5f
    }
}

/**
 * 快速构建并记住一个 COUIFlingBehavior 实例。
 */
@Composable
fun rememberCOUIFlingBehavior(): FlingBehavior {
    return remember { COUIFlingBehavior() }
}
