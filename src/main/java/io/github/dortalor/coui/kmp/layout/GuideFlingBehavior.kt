/*
 * Settles a pager on a whole page when a drag ends. The fractional current page and the release
 * velocity pick a target page, and the pixel gap to it is animated with a tween. Each frame
 * scrolls by the change and reports the distance still left.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.pager.PagerState
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

internal class GuideFlingBehavior(
    private val pagerState: PagerState,
    private val minFlingVelocity: Float
) : TargetedFlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        return performFling(initialVelocity) {}
    }

    override suspend fun ScrollScope.performFling(
        initialVelocity: Float,
        onRemainingDistanceUpdated: (Float) -> Unit
    ): Float {
        val layoutInfo = pagerState.layoutInfo
        // Spacing is added so one page step in pixels covers a page plus its gap. A zero size or a
        // zero page count returns the velocity unconsumed.
        val pageSize = layoutInfo.pageSize + layoutInfo.pageSpacing
        if (pageSize <= 0) return initialVelocity

        val pageCount = pagerState.pageCount
        if (pageCount <= 0) return initialVelocity

        val currentPage = pagerState.currentPage + pagerState.currentPageOffsetFraction
        val shouldSnapForward = initialVelocity > 0
        val isFling = abs(initialVelocity) > minFlingVelocity

        // For position 2.3, a slow release rounds to 2, a fast forward fling takes 3 and a fast
        // backward fling takes 2. The result is then clamped to the valid pages.
        val targetPage = when {
            !isFling -> currentPage.roundToInt()
            shouldSnapForward -> ceil(currentPage).toInt()
            else -> floor(currentPage).toInt()
        }.coerceIn(0, pageCount - 1)

        val distance = (targetPage - currentPage) * pageSize
        // Less than half a pixel away counts as already settled.
        if (abs(distance) < 0.5f) {
            onRemainingDistanceUpdated(0f)
            return 0f
        }

        val animationSpec: AnimationSpec<Float> = if (isFling) {
            tween(
                durationMillis = guideFlingDurationMillis(distance, initialVelocity),
                easing = GuideSpringEasing
            )
        } else {
            // Duration grows with the pages travelled: 0.3 pages gives (0.3 + 1) × 300 = 390 ms,
            // capped at 2000 ms.
            tween(
                durationMillis = min(((abs(distance) / pageSize + 1f) * 300f).toInt(), 2000),
                easing = QuinticEasing
            )
        }

        var previousValue = 0f
        onRemainingDistanceUpdated(distance)
        animate(
            initialValue = 0f,
            targetValue = distance,
            initialVelocity = 0f,
            animationSpec = animationSpec
        ) { value, _ ->
            val delta = value - previousValue
            // Only what scrollBy consumed is added, so the reported remaining distance stays
            // accurate if scrolling stops at an edge.
            previousValue += scrollBy(delta)
            onRemainingDistanceUpdated(distance - previousValue)
        }

        return 0f
    }
}
