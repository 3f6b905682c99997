/*
 * Animates a looping banner pager forward one page, with autoScrolling set true only while the
 * animation runs.
 */
package io.github.dortalor.coui.kmp.basic

internal suspend fun autoScroll(
    pagerState: androidx.compose.foundation.pager.PagerState,
    pageCount: Int,
    scrollDurationMillis: Int,
    autoScrolling: androidx.compose.runtime.MutableState<Boolean>
) {
    // At or past the trailing placeholder page pageCount + 1, jumps to page 1 before animating.
    if (pagerState.currentPage >= pageCount + 1) {
        pagerState.scrollToPage(1)
    }
    autoScrolling.value = true
    try {
        pagerState.animateScrollToPage(
            pagerState.currentPage + 1,
            animationSpec = androidx.compose.animation.core.tween(
                durationMillis = scrollDurationMillis,
                easing = BannerScrollEasing
            )
        )
    } finally {
        autoScrolling.value = false
    }
}
