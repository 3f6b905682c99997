/*
 * Shows caller-supplied pages either as a horizontal pager or, for BannerType.List, as a snapping
 * row of fixed-width items. In pager mode, infinite looping adds one mirrored page at each end of
 * the pager. A settle watcher jumps off those copies once scrolling stops, and bannerRealPage maps
 * every pager index back to the caller's 0-based page for content, callbacks and the indicator.
 * Auto-advance runs in a keyed effect that is composed only while no pointer is pressed, so a
 * touch cancels the timer and a release restarts it with its full delay. bannerPageScale and
 * bannerPagePivotX turn a page's fractional distance from the current position into a scale and a
 * horizontal pivot.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import io.github.dortalor.coui.kmp.squircle.squircleClip
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlin.math.floor

internal val IndicatorDotColor = Color(0x4DFFFFFF)
internal val IndicatorTraceColor = Color(0xE6FFFFFF)
internal val BannerScrollEasing = CubicBezierEasing(0.2f, 0f, 0.1f, 1f)
/**
 * Keeps two pages composed on each side of the viewport beyond the visible ones.
 */
private const val BANNER_OFFSCREEN_PAGE_LIMIT = 2
/**
 * Sentinel for the page-change flow; real pages are never negative, so it cannot collide with one.
 */
private const val NO_PAGE = -1

/** Image/content carousel using coui Banner defaults. */
@Composable
fun Banner(
    pageCount: Int,
    modifier: Modifier = Modifier,
    type: BannerType = BannerDefaults.type(),
    initialPage: Int = 0,
    autoLoop: Boolean = true,
    infiniteLoop: Boolean = true,
    showIndicator: Boolean = true,
    loopDurationMillis: Long = BannerDefaults.loopDurationMillis,
    scrollDurationMillis: Int = BannerDefaults.scrollDurationMillis,
    cornerRadius: Dp = BannerDefaults.cornerRadius,
    pageMargin: Dp = BannerDefaults.pageMargin,
    startItemWidth: Dp = 0.dp,
    endItemWidth: Dp = 0.dp,
    listItemWidth: Dp = Dp.Unspecified,
    listItemSpacing: Dp = BannerDefaults.listItemSpacing,
    scalePages: Boolean = false,
    indicatorColors: PageIndicatorColors = BannerDefaults.indicatorColors(),
    onPageChange: ((Int) -> Unit)? = null,
    pageContent: @Composable (Int) -> Unit,
) {
    // In List mode only the arguments passed below are used; looping, indicator, scaling,
    // start/end widths and onPageChange have no effect.
    if (type == BannerType.List) {
        BannerList(
            pageCount = pageCount,
            initialPage = initialPage,
            cornerRadius = cornerRadius,
            sidePadding = pageMargin,
            itemWidth = listItemWidth,
            itemSpacing = listItemSpacing,
            modifier = modifier,
            pageContent = pageContent,
        )
        return
    }

    // A single page never loops, so with pageCount 1 the pager holds just that page.
    val isInfiniteLoop = infiniteLoop && pageCount > 1
    // When looping, a copy of the last page sits before the first and a copy of the first after the last.
    val totalCount = if (isInfiniteLoop) pageCount + 2 else pageCount
    // Example: pageCount 3 and initialPage 5 clamp to 2, so the pager starts at index 3 in the
    // layout [copy of 2, 0, 1, 2, copy of 0].
    val startIndex = if (isInfiniteLoop) {
        initialPage.coerceIn(0, pageCount - 1) + 1
    } else {
        // maxOf keeps the range valid when pageCount is 0, where coerceIn(0, -1) would throw.
        initialPage.coerceIn(0, maxOf(0, pageCount - 1))
    }

    val pagerState = rememberPagerState(
        initialPage = startIndex,
        pageCount = { totalCount }
    )

    var isUserInteracting by remember { mutableStateOf(false) }
    var isAutoScrolling by remember { mutableStateOf(false) }
    val currentOnPageChange = rememberUpdatedState(onPageChange)
    val scope = rememberCoroutineScope()

    LaunchedEffect(pagerState, isInfiniteLoop, pageCount) {
        if (isInfiniteLoop) {
            // Pairing the scroll flag with the settled page makes the jump wait until motion has
            // stopped; scrollToPage is instant, and both pages show identical content.
            snapshotFlow { pagerState.isScrollInProgress to pagerState.settledPage }
                .collect { (isScrolling, settledPage) ->
                    // Jump from a boundary copy to the real page it mirrors.
                    if (!isScrolling) {
                        when (settledPage) {
                            // With pageCount 3, settling on index 0 (the copy of page 2) jumps to
                            // index 3, and settling on index 4 jumps to index 1.
                            0 -> pagerState.scrollToPage(pageCount)
                            pageCount + 1 -> pagerState.scrollToPage(1)
                        }
                    }
                }
        }
    }

    // While an auto-scroll runs the flow emits NO_PAGE, which is filtered out, so the callback
    // fires once for the page it lands on. The boundary jump from index 4 to index 1 maps to real
    // page 0 both times, and distinctUntilChanged suppresses it.
    LaunchedEffect(pagerState, isInfiniteLoop, pageCount) {
        snapshotFlow {
            if (isAutoScrolling) NO_PAGE
            else bannerRealPage(pagerState.currentPage, isInfiniteLoop, pageCount)
        }
            .filter { it != NO_PAGE }
            .distinctUntilChanged()
            .collect { page -> currentOnPageChange.value?.invoke(page) }
    }

    // When a touch sets isUserInteracting, this effect leaves composition and its loop is
    // cancelled; on release a fresh effect starts with the full initial delay.
    if (autoLoop && isInfiniteLoop && !isUserInteracting) {
        LaunchedEffect(pagerState, pageCount, loopDurationMillis, scrollDurationMillis) {
            delay(loopDurationMillis + scrollDurationMillis)
            while (true) {
                // Skips a tick if the previous animation is still running.
                if (!isAutoScrolling) {
                    // Launched on the composition scope rather than the effect's, so an animation
                    // already in flight is not cancelled when the effect is.
                    scope.launch {
                        isAutoScrolling = true
                        try {
                            // From the last real page (index pageCount) this targets the trailing
                            // copy, and the settle watcher then jumps to index 1; the cap keeps
                            // the target inside the pager.
                            pagerState.animateScrollToPage(
                                page = (pagerState.currentPage + 1).coerceAtMost(pageCount + 1),
                                animationSpec = tween(
                                    durationMillis = scrollDurationMillis,
                                    easing = BannerScrollEasing
                                )
                            )
                        } finally {
                            // Reset in finally so the flag also clears when the animation is
                            // cancelled.
                            isAutoScrolling = false
                        }
                    }
                }
                delay(loopDurationMillis + scrollDurationMillis)
            }
        }
    }

    Box(
        modifier = modifier.pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false lets presses that the pager itself consumes still mark
                // interaction; the loop then waits until every pointer is up.
                awaitFirstDown(requireUnconsumed = false)
                isUserInteracting = true
                try {
                    do {
                        val event = awaitPointerEvent()
                    } while (event.changes.any { it.pressed })
                } finally {
                    isUserInteracting = false
                }
            }
        }
    ) {
        // Start/end item widths plus the margin leave room for neighbouring pages to show at the
        // edges.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(
                start = startItemWidth + pageMargin,
                end = endItemWidth + pageMargin
            ),
            pageSpacing = pageMargin,
            beyondViewportPageCount = BANNER_OFFSCREEN_PAGE_LIMIT
        ) { pageIndex ->
            val pageModifier = if (scalePages) {
                Modifier.graphicsLayer {
                    // Signed distance of this page from the current scroll position; with current
                    // page 2 and an offset fraction of 0.25, page 3 gets 0.75.
                    val pageOffset = pageIndex -
                            (pagerState.currentPage + pagerState.currentPageOffsetFraction)
                    val scale = bannerPageScale(pageOffset)
                    scaleX = scale
                    scaleY = scale
                    // For offset 0.75 the pivot is 0.125, so a page to the right shrinks toward
                    // its left edge, the side facing the centre page.
                    transformOrigin = TransformOrigin(bannerPagePivotX(pageOffset), 0.5f)
                }
            } else Modifier

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(pageModifier)
                    .squircleClip(cornerRadius)
            ) {
                // Mirrored copies receive the real index, so they draw the same content as the
                // pages they mirror.
                pageContent(bannerRealPage(pageIndex, isInfiniteLoop, pageCount))
            }
        }

        if (showIndicator && pageCount > 0) {
            // Floor handles negative offset fractions. Example with looping, pageCount 3: current
            // 2 at -0.3 gives 1.7, floor 1, real page 0, position 0.7; current 3 at 0.4 gives real
            // page 2, position 2.4.
            val pagerPosition = remember(pagerState, isInfiniteLoop, pageCount) {
                {
                    val pageOffset = pagerState.currentPage + pagerState.currentPageOffsetFraction
                    val pageIndex = floor(pageOffset).toInt()
                    bannerRealPage(pageIndex, isInfiniteLoop, pageCount) +
                            (pageOffset - pageIndex)
                }
            }
            PageIndicatorLayout(
                pageCount = pageCount,
                position = pagerPosition,
                onDotClick = null,
                colors = indicatorColors,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = BannerDefaults.indicatorBottomMargin)
            )
        }
    }
}

@Composable
private fun BannerList(
    pageCount: Int,
    initialPage: Int,
    cornerRadius: Dp,
    sidePadding: Dp,
    itemWidth: Dp,
    itemSpacing: Dp,
    modifier: Modifier = Modifier,
    pageContent: @Composable (Int) -> Unit,
) {
    // Clamped the same way as the pager's start page so an out-of-range initialPage cannot break
    // the list.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = initialPage.coerceIn(0, maxOf(0, pageCount - 1)),
        initialFirstVisibleItemScrollOffset = 0
    )

    BoxWithConstraints(modifier = modifier) {
        // Without an explicit width, two items and one gap fill the space inside the side padding;
        // for example, 400dp wide with 16dp padding and 8dp spacing gives (400 - 32 - 8) / 2 =
        // 180dp.
        val resolvedItemWidth = if (itemWidth.isSpecified) {
            itemWidth
        } else {
            ((maxWidth - sidePadding * 2 - itemSpacing) / 2f).coerceAtLeast(0.dp)
        }
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = sidePadding),
            horizontalArrangement = Arrangement.spacedBy(itemSpacing),
            flingBehavior = rememberSnapFlingBehavior(listState, SnapPosition.Start)
        ) {
            // Items fill the parent's height only when the height is bounded; otherwise they take
            // their content's height.
            items(pageCount) { index ->
                Box(
                    modifier = Modifier
                        .width(resolvedItemWidth)
                        .then(if (constraints.hasBoundedHeight) Modifier.fillParentMaxHeight() else Modifier)
                        .squircleClip(cornerRadius)
                ) {
                    pageContent(index)
                }
            }
        }
    }
}

/**
 * Converts a pager index to the caller's page. Without looping it is the identity; with pageCount
 * 3, index 0 maps to 2, index 4 maps to 0 and index 2 maps to 1.
 */
internal fun bannerRealPage(page: Int, loop: Boolean, pageCount: Int): Int {
    return if (!loop) {
        page
    } else {
        when (page) {
            0 -> pageCount - 1
            pageCount + 1 -> 0
            else -> page - 1
        }
    }
}

/**
 * Scale is 1 at offset 0, falls linearly to minPageScale at offsets of ±1 and stays there beyond;
 * at offset ±0.5 it is halfway between the two.
 */
internal fun bannerPageScale(position: Float): Float {
    val minScale = BannerDefaults.minPageScale
    return when {
        position < -1f || position > 1f -> minScale
        position < 0f -> minScale + (1f - minScale) * (1f + position)
        else -> minScale + (1f - minScale) * (1f - position)
    }
}

/**
 * The pivot moves linearly from the centre (0.5) at offset 0 to the right edge at offset -1 and
 * the left edge at offset +1, then stays there, so a side page always shrinks toward the centre
 * page.
 */
internal fun bannerPagePivotX(position: Float): Float = when {
    position < -1f -> 1f
    position > 1f -> 0f
    position < 0f -> 0.5f - (position * 0.5f)
    else -> 0.5f * (1f - position)
}
