/*
 * Scrolls the pager one page forward over 300 ms.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPage(pagerState: PagerState, pageCount: Int) {
    // Counting from targetPage lets repeated taps made mid-scroll stack, and the result is
    // clamped: with 5 pages, a target of 4 stays 4.
    val targetPage = (pagerState.targetPage + 1).coerceAtMost(pageCount - 1)
    pagerState.animateScrollToPage(
        targetPage,
        animationSpec = tween(
            durationMillis = 300,
            easing = CalendarPageEasing
        )
    )
}
