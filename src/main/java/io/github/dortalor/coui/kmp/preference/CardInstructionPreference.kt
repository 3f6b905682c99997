/*
 * Renders a rounded, colored card that holds a horizontal pager of instruction pages, with a page
 * indicator below it when there is more than one page. The public composable owns the pager and
 * hands each page, along with the shared colors, to a private page renderer. That renderer lays
 * illustrations out in equal-width columns above a height-capped, vertically scrollable text area.
 * A private modifier reads the text area's ScrollState and fades its top or bottom edge only where
 * more content lies in that direction. The default pagerState takes its page count from
 * pages.size, the same count handed to the indicator.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import io.github.dortalor.coui.kmp.basic.PageIndicator
import io.github.dortalor.coui.kmp.basic.PageIndicatorDefaults
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 主色卡片式引导（组件命名参考 COUI `CardInstructionPreference`）。
 *
 * 结构：
 * 1) 插画区（等分）
 * 2) 标题区（最多 2 行，可选，居中）
 * 3) 副标题区（可选，左对齐，支持长文本滚动）
 * 4) 指示器（多页时显示）
 *
 * 色值由 [colors] 提供（container/dot/...）。
 */
@Composable
fun CardInstructionPreference(
    pages: List<CardInstructionPage>,
    modifier: Modifier = Modifier,
    pagerState: PagerState = rememberPagerState(pageCount = { pages.size }),
    cornerRadius: Dp = CardInstructionPreferenceDefaults.CornerRadius,
    colors: CardInstructionPreferenceColors = CardInstructionPreferenceDefaults.cardInstructionPreferenceColors(),
    insideMargin: PaddingValues = CardInstructionPreferenceDefaults.InsideMargin,
) {
    // An empty list draws nothing at all, not even the container background, and returns before
    // the pager is laid out.
    if (pages.isEmpty()) return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = colors.containerColor,
                shape = RoundedCornerShape(cornerRadius),
            )
            .padding(insideMargin),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A beyondViewportPageCount of size minus one keeps every page composed, so 3 pages keep 2
        // off-screen pages alive; each page's scroll position and illustrations then survive
        // swiping away and back.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth(),
            beyondViewportPageCount = (pages.size - 1).coerceAtLeast(0),
            verticalAlignment = Alignment.Top,
        ) { page ->
            CardInstructionPageContent(
                page = pages[page],
                colors = colors,
            )
        }

        // With a single page, the indicator and its top margin are both left out, so the card ends
        // right after the pager.
        if (pages.size > 1) {
            // The indicator's dot colors are mapped from the card colors, with selectedDotColor
            // used as the indicator's traceColor.
            PageIndicator(
                pagerState = pagerState,
                modifier = Modifier.padding(top = CardInstructionPreferenceDefaults.IndicatorTopMargin),
                pageCount = pages.size,
                colors = PageIndicatorDefaults.colors(
                    dotColor = colors.dotColor,
                    traceColor = colors.selectedDotColor,
                ),
            )
        }
    }
}

/**
 * Lays out one page as an illustration row followed by a text column, whose maximum height depends
 * on whether the page has a title.
 */
@Composable
private fun CardInstructionPageContent(
    page: CardInstructionPage,
    colors: CardInstructionPreferenceColors,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no illustrations the row is skipped entirely, but the text column still keeps its
        // ContentTopMargin.
        if (page.illustrations.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    CardInstructionPreferenceDefaults.IllustrationSpacing,
                    Alignment.CenterHorizontally,
                ),
                verticalAlignment = Alignment.Top,
            ) {
                // Each illustration column gets weight 1f, so two illustrations each take half of
                // the row width left after one IllustrationSpacing gap.
                page.illustrations.forEach { illustration ->
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        illustration.content()
                        // The optional caption under an illustration uses summaryColor rather than
                        // titleColor.
                        illustration.title?.let {
                            Text(
                                text = it,
                                modifier = Modifier.padding(
                                    top = CardInstructionPreferenceDefaults.IllustrationTitleTopMargin,
                                ),
                                color = colors.summaryColor,
                                textAlign = TextAlign.Center,
                                style = COUITheme.textStyles.bodyM,
                            )
                        }
                    }
                }
            }
        }

        // hasTitle drives both the text area's height cap and the summary's top margin.
        val hasTitle = page.title != null
        // A single scrollState is passed to both verticalFadingEdge and verticalScroll, so the
        // fades follow the real scroll position.
        val scrollState = rememberScrollState()
        // heightIn comes before verticalScroll, so it caps the visible viewport and longer text
        // scrolls inside it. The fading edge sits outside the scroll, so it masks the viewport
        // rather than the whole scrolled content.
        Column(
            modifier = Modifier
                .padding(top = CardInstructionPreferenceDefaults.ContentTopMargin)
                .fillMaxWidth()
                .heightIn(
                    max = if (hasTitle) {
                        CardInstructionPreferenceDefaults.ContentMaxHeightWithTitle
                    } else {
                        CardInstructionPreferenceDefaults.ContentMaxHeightWithoutTitle
                    },
                )
                .verticalFadingEdge(
                    scrollState = scrollState,
                    length = CardInstructionPreferenceDefaults.ContentFadingEdgeLength,
                )
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title sits inside the scrolling column, so it scrolls away together with the
            // summary.
            page.title?.let {
                Text(
                    text = it,
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.titleColor,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = COUITheme.textStyles.headlineXS,
                )
            }

            page.summary?.let {
                // wrapContentWidth keeps the text only as wide as it needs to be, so the centered
                // column centers a short summary, while wrapping text stays left-aligned.
                Text(
                    text = it,
                    modifier = Modifier
                        .padding(
                            top = if (hasTitle) {
                                CardInstructionPreferenceDefaults.SummaryTopMarginWithTitle
                            } else {
                                CardInstructionPreferenceDefaults.SummaryTopMarginWithoutTitle
                            },
                        )
                        .wrapContentWidth(),
                    color = colors.summaryColor,
                    textAlign = TextAlign.Start,
                    style = COUITheme.textStyles.bodyXS,
                )
            }
        }
    }
}

/**
 * Masks the top and bottom of the content toward transparent, but only at the edges where
 * scrolling is still possible.
 */
private fun Modifier.verticalFadingEdge(
    scrollState: ScrollState,
    length: Dp,
): Modifier {
    // Offscreen compositing makes the DstIn rectangles blend only with this layer's own pixels
    // instead of cutting into whatever is drawn behind the card.
    return this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithCache {
            // The edge is capped at half the height so the two fades never overlap. For example,
            // 40px of content with a 32px length gives 20px fades.
            val edge = minOf(length.toPx(), size.height / 2f)
            val edgeSize = Size(size.width, edge)
            val bottomEdgeOffset = Offset(0f, size.height - edge)
            val topFade = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to Color.Transparent,
                    1f to Color.Black,
                ),
                startY = 0f,
                endY = edge,
            )
            // The bottom brush mirrors the top one, going from opaque at height minus edge to
            // transparent at the very bottom.
            val bottomFade = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to Color.Black,
                    1f to Color.Transparent,
                ),
                startY = size.height - edge,
                endY = size.height,
            )
            // Content is drawn first, so the DstIn rectangles that follow can only reduce its
            // alpha.
            onDrawWithContent {
                drawContent()
                // A zero-height layer leaves the content unmasked instead of drawing empty
                // gradients.
                if (edge <= 0f) return@onDrawWithContent
                // DstIn multiplies the content's alpha by the brush's alpha, so the top row
                // becomes fully transparent and opacity returns by edge. This happens only once
                // the content has been scrolled away from its start.
                if (scrollState.canScrollBackward) {
                    drawRect(
                        brush = topFade,
                        size = edgeSize,
                        blendMode = BlendMode.DstIn,
                    )
                }
                // The bottom fade appears only while more content lies below, and it disappears
                // once the scroll reaches the end.
                if (scrollState.canScrollForward) {
                    drawRect(
                        brush = bottomFade,
                        topLeft = bottomEdgeOffset,
                        size = edgeSize,
                        blendMode = BlendMode.DstIn,
                    )
                }
            }
        }
}
