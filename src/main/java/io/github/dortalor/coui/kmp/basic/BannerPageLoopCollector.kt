/*
 * Receives (scrolling, page) pairs and, only when scrolling is false, snaps placeholder pages to
 * real ones; with pageCount 3, page 0 goes to 3 and page 4 to 1.
 */
package io.github.dortalor.coui.kmp.basic

internal class BannerPageLoopCollector(
    private val pagerState: androidx.compose.foundation.pager.PagerState,
    private val pageCount: Int
) : kotlinx.coroutines.flow.FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val (scrolling, page) = value
        if (scrolling) return
        // 越过首尾的占位页时跳回对应的真实页
        if (page == 0) pagerState.scrollToPage(pageCount)
        else if (page == pageCount + 1) pagerState.scrollToPage(1)
    }
}
