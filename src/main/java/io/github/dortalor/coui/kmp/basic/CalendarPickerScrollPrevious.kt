/*
 * Scrolls the pager one page back over 300 ms.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousPage(pagerState: PagerState) {
    // Counting from targetPage lets taps made mid-scroll stack, and page 0 stays at 0.
    val targetPage = (pagerState.targetPage - 1).coerceAtLeast(0)
    pagerState.animateScrollToPage(
        targetPage,
        animationSpec = tween(
            durationMillis = 300,
            easing = CalendarPageEasing
        )
    )
}
