package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

/**
 * Never negative. For example, content 3000 with viewport 1000 gives 2000, and content 800 with
 * viewport 1000 gives 0.
 */
val ScrollBarAdapter.maxScrollOffset: Double
    get() = (this.contentSize - this.viewportSize).coerceAtLeast(0.0)

/**
 * A remembered [ScrollBarAdapter] for a [ScrollState].
 */
@Composable
fun rememberScrollBarAdapter(scrollState: ScrollState): ScrollBarAdapter =
    remember(scrollState) { ScrollStateAdapter(scrollState) }

/**
 * A remembered [ScrollBarAdapter] for a [LazyListState].
 */
@Composable
fun rememberScrollBarAdapter(scrollState: LazyListState): ScrollBarAdapter =
    remember(scrollState) { LazyListAdapter(scrollState) }

/**
 * A remembered [ScrollBarAdapter] for a [LazyGridState].
 */
@Composable
fun rememberScrollBarAdapter(scrollState: LazyGridState): ScrollBarAdapter =
    remember(scrollState) { LazyGridAdapter(scrollState) }

/**
 * A vertical scroll bar that indicates and controls the current scroll position.
 *
 * It can be easily added to Lazy components:
 * ```kotlin
 * val state = rememberLazyListState()
 * Box(modifier = Modifier.fillMaxSize()) {
 *   LazyColumn(
 *     state = state,
 *     modifier = Modifier.fillMaxSize()
 *   ) {
 *     items(100) { Text("Item number $it") }
 *   }
 *   VerticalScrollBar(
 *     adapter = rememberScrollBarAdapter(state),
 *     modifier = Modifier.align(Alignment.TopEnd).fillMaxHeight()
 *   )
 * }
 * ```
 *
 * For non-lazy components, [ScrollStateAdapter]
 * can be used in the same way.
 *
 * @param adapter Controls how the scroll bar "connects" with the actual content.
 * @param modifier Modifier for styling.
 * @param reverseLayout A value indicating that the direction of the layout is reversed,
 * for example, in LazyColumn when the reverseLayout parameter is true.
 * @param trackPadding The space between the edge and track.
 * @param colors The colors of the scroll bar's track and thumb.
 * @param thumbWidth Width of the thumb.
 * @param cornerRadius The corner radius of the scroll bar thumb.
 * @param thumbMinLength Minimum length of the scroll bar thumb.
 * @param endPadding Padding between the thumb and the edge.
 */
@Composable
fun VerticalScrollBar(
    adapter: ScrollBarAdapter,
    modifier: Modifier = Modifier,
    reverseLayout: Boolean = false,
    trackPadding: PaddingValues = PaddingValues(0.dp),
    colors: ScrollBarColors = ScrollBarDefaults.scrollBarColors(),
    thumbWidth: Dp = ScrollBarDefaults.thumbWidth,
    cornerRadius: Dp = ScrollBarDefaults.cornerRadius,
    thumbMinLength: Dp = ScrollBarDefaults.thumbMinLength,
    endPadding: Dp = ScrollBarDefaults.endPadding,
) {
    ScrollBar(
        adapter = adapter, isVertical = true, modifier, reverseLayout,
        trackPadding, colors, thumbWidth, cornerRadius, thumbMinLength, endPadding
    )
}

/**
 * A horizontal scroll bar that indicates and controls the current scroll position.
 *
 * It can be easily added to Lazy components:
 * ```kotlin
 * val state = rememberLazyListState()
 * Box(modifier = Modifier.fillMaxSize()) {
 *   LazyRow(
 *     state = state,
 *     modifier = Modifier.fillMaxSize()
 *   ) {
 *     items(100) { Text("Item number $it") }
 *   }
 *   HorizontalScrollBar(
 *     adapter = rememberScrollBarAdapter(state),
 *     modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
 *   )
 * }
 * ```
 *
 * For non-lazy components, [ScrollStateAdapter]
 * can be used in the same way.
 *
 * @param adapter Controls how the scroll bar "connects" with the actual content.
 * @param modifier The modifier to apply to this Scroll Bar.
 * @param reverseLayout A value indicating that the direction of the layout is reversed,
 * for example, in LazyRow when the reverseLayout parameter is true.
 * @param trackPadding The space between the edge and track.
 * @param colors Color of the thumb and track.
 * @param thumbWidth Width of the thumb.
 * @param cornerRadius The corner radius of the scroll bar thumb.
 * @param thumbMinLength Minimum length of the scroll bar.
 * @param endPadding Padding between the thumb and the edge.
 */
@Composable
fun HorizontalScrollBar(
    adapter: ScrollBarAdapter,
    modifier: Modifier = Modifier,
    reverseLayout: Boolean = false,
    trackPadding: PaddingValues = PaddingValues(0.dp),
    colors: ScrollBarColors = ScrollBarDefaults.scrollBarColors(),
    thumbWidth: Dp = ScrollBarDefaults.thumbWidth,
    cornerRadius: Dp = ScrollBarDefaults.cornerRadius,
    thumbMinLength: Dp = ScrollBarDefaults.thumbMinLength,
    endPadding: Dp = ScrollBarDefaults.endPadding,
) {
    ScrollBar(
        adapter, false, modifier,
        reverseLayout, trackPadding, colors, thumbWidth, cornerRadius, thumbMinLength, endPadding
    )
}


@Composable
private fun ScrollBar(
    adapter: ScrollBarAdapter,
    isVertical: Boolean,
    modifier: Modifier,
    reverseLayout: Boolean,
    trackPadding: PaddingValues,
    colors: ScrollBarColors,
    thumbWidth: Dp,
    cornerRadius: Dp,
    thumbMinLength: Dp,
    endPadding: Dp,
) {
    val density = LocalDensity.current
    // Only a vertical bar switches sides with layout direction; a horizontal bar always sits at
    // the bottom.
    val rtl = if (isVertical) LocalLayoutDirection.current == LayoutDirection.Rtl else false // & false for horizontal scroll bar
    // An unspecified thumb color falls back to the theme's dragHandle color.
    val thumbColor = if (colors.thumbColor != Color.Unspecified) colors.thumbColor else COUITheme.colorScheme.dragHandle
    val minThumbPx = with(density) { thumbMinLength.toPx() }
    val coroutineScope = rememberCoroutineScope()

    val beforeTrackPaddingPx = with(density) {
        if (isVertical) {
            trackPadding.calculateTopPadding().toPx()
        } else {
            // Resolved as LTR so left and right are physical sides, matching the x coordinates
            // used when drawing.
            trackPadding.calculateLeftPadding(LayoutDirection.Ltr).toPx()
        }
    }
    val afterTrackPaddingPx = with(density) {
        if (isVertical) {
            trackPadding.calculateBottomPadding().toPx()
        } else {
            trackPadding.calculateRightPadding(LayoutDirection.Ltr).toPx()
        }
    }
    val totalTrackPaddingPx = beforeTrackPaddingPx + afterTrackPaddingPx
    // Stays 0 until measure reports a size, and drawing is skipped while it is 0.
    val containerSize = remember { mutableIntStateOf(0) }

    val sliderAdapter = remember(
        adapter, minThumbPx, reverseLayout, isVertical, coroutineScope,
    ) {
        // Starts with a track size of 0. The real length is set once the container has been
        // measured.
        SliderAdapter(
            adapter, 0, minThumbPx, reverseLayout, isVertical, coroutineScope,
        )
    }

    LaunchedEffect(sliderAdapter, containerSize.intValue, totalTrackPaddingPx) {
        // Track length excludes the padding at both ends and is clamped to 0. For example, a 600px
        // container with 8px + 8px padding gives 584. Padding larger than the container gives 0,
        // and drawing then stops at the thumb-size check.
        sliderAdapter.trackSize = (containerSize.intValue - totalTrackPaddingPx.roundToInt()).coerceAtLeast(0)
    }

    val isHovered = remember { mutableStateOf(false) }
    val opacity = remember { mutableFloatStateOf(0f) }
    val isDragging = remember { mutableStateOf(false) }
    val isHighlighted = isHovered.value || isDragging.value

    val fadeOut = remember {
        ScrollBarFadeOut(coroutineScope) { newOpacity ->
            opacity.floatValue = newOpacity
        }
    }

    // Narrows endPadding by the gap between the default endPadding and the default dragEndPadding,
    // so a custom padding moves in by the same amount when highlighted. It never goes below 0.dp.
    val dragEndPadding = (endPadding - (ScrollBarDefaults.endPadding - ScrollBarDefaults.dragEndPadding))
        .let { if (it < 0.dp) 0.dp else it }
    
    // 高亮（悬停或拖动）时使用的宽度和边距
    val currentThumbWidth = if (isHighlighted) ScrollBarDefaults.dragThumbWidth else thumbWidth
    val currentEndPadding = if (isHighlighted) dragEndPadding else endPadding

    LaunchedEffect(sliderAdapter) {
        // Waits until the track is measured and the thumb is shorter than it, meaning there is
        // something to scroll. Only then does the bar show once and start the initial fade delay.
        snapshotFlow { sliderAdapter.trackSize > 0 && sliderAdapter.thumbSize < sliderAdapter.trackSize }
            .first { it } // 等待滚动条显示出来
            
        if (!(isHovered.value || isDragging.value)) {
            opacity.floatValue = 1f
            fadeOut.schedule(ScrollBarDefaults.initialFadeDelayMillis)
        }
    }

    // Highlighting cancels any pending fade and holds full opacity. When highlighting ends, a fade
    // is scheduled only if the bar is still visible.
    LaunchedEffect(isHighlighted) {
        if (isHighlighted) {
            fadeOut.cancel()
            opacity.floatValue = 1f
        } else if (opacity.floatValue > 0f) {
            fadeOut.schedule(ScrollBarDefaults.fadeDelayMillis)
        }
    }

    LaunchedEffect(adapter) {
        // drop(1) skips the value read at collection start, so the bar appears only on real scroll
        // changes and not on first composition.
        snapshotFlow { adapter.scrollOffset }
            .drop(1)
            .collect {
                if (!(isHovered.value || isDragging.value)) {
                    opacity.floatValue = 1f
                    fadeOut.schedule(ScrollBarDefaults.fadeDelayMillis)
                }
            }
    }

    // Remembered without keys so the measure policies always receive the same setter across
    // recompositions.
    val setContainerSize = remember<(Int) -> Unit> {
        {
            containerSize.intValue = it
        }
    }

    val measurePolicy = if (isVertical) {
        // Measures with the unhighlighted thumb width, so hovering or dragging changes only what
        // is drawn and never the layout size.
        verticalMeasurePolicy(setContainerSize, density, endPadding, thumbWidth)
    } else {
        horizontalMeasurePolicy(setContainerSize, density, endPadding, thumbWidth)
    }

    // Hover over the strip, and drags that start on the thumb. scrollBarGestures claims the drag
    // in the Initial pass, so scrollable content under the bar does not take it first.
    val pointerBlock = remember<suspend PointerInputScope.() -> Unit>(
        isVertical, rtl, sliderAdapter, beforeTrackPaddingPx, fadeOut
    ) {
        {
            scrollBarGestures(
                isVertical, ScrollBarDefaults.touchTargetWidth.toPx(), rtl, isHovered, sliderAdapter,
                beforeTrackPaddingPx, fadeOut, opacity, isDragging,
            )
        }
    }

    Layout(
        content = {},
        modifier = modifier
            .scrollBarPointerInput(isVertical, sliderAdapter, beforeTrackPaddingPx, rtl, pointerBlock)
            .drawBehind(
                remember<DrawScope.() -> Unit>(
                    sliderAdapter, currentThumbWidth, currentEndPadding,
                    cornerRadius, rtl, colors, isVertical, beforeTrackPaddingPx,
                    totalTrackPaddingPx, thumbColor
                ) {
                    drawScrollBar@{
                        // Nothing is drawn before the first measure, while fully faded, or when
                        // the thumb fills the track.
                        if (containerSize.intValue == 0) return@drawScrollBar
                        if (opacity.floatValue <= 0f) return@drawScrollBar
                        if (sliderAdapter.thumbSize >= sliderAdapter.trackSize) return@drawScrollBar

                        val thickness = currentThumbWidth.toPx()
                        val endPad = currentEndPadding.toPx()

                        // An unspecified radius gives fully rounded ends: half the thickness, for
                        // example 2px for a 4px thumb.
                        val cr = CornerRadius(
                            x = if (cornerRadius == Dp.Unspecified) thickness / 2f else cornerRadius.toPx(),
                            y = if (cornerRadius == Dp.Unspecified) thickness / 2f else cornerRadius.toPx()
                        )

                        // In RTL the bar hugs the left edge, otherwise the right. For example,
                        // width 20, thickness 4 and endPad 2 give x = 14.
                        val trackLeftPos = if (rtl) endPad else size.width - thickness - endPad
                        if (colors.trackColor.isSpecified) {
                            // Track alpha is scaled by opacity so the track fades together with
                            // the thumb.
                            val trackColor = colors.trackColor.copy(alpha = colors.trackColor.alpha * opacity.floatValue)
                            if (isVertical) {
                                drawRoundRect(
                                    color = trackColor,
                                    topLeft = Offset(x = trackLeftPos, y = beforeTrackPaddingPx),
                                    size = Size(thickness, size.height - totalTrackPaddingPx),
                                    cornerRadius = cr
                                )
                            } else {
                                drawRoundRect(
                                    color = trackColor,
                                    topLeft = Offset(x = beforeTrackPaddingPx, y = size.height - thickness - endPad),
                                    size = Size(size.width - totalTrackPaddingPx, thickness),
                                    cornerRadius = cr
                                )
                            }
                        }

                        val marginStartPx = ScrollBarDefaults.thumbMarginStart.toPx()
                        val marginEndPx = ScrollBarDefaults.thumbMarginEnd.toPx()
                        val thumbSize = sliderAdapter.thumbSize.toFloat()
                        // The drawn thumb is inset by the start and end margins. For example, a
                        // 40px thumb with 4px margins draws 32px. If the margins eat the whole
                        // thumb, nothing is drawn.
                        val actualThumbLength = (thumbSize - marginStartPx - marginEndPx).coerceAtLeast(0f)
                        if (actualThumbLength <= 0f) return@drawScrollBar
                        // position is measured from the track start, so the leading track padding
                        // and start margin are added back to get canvas coordinates.
                        val actualThumbStartPos = beforeTrackPaddingPx + sliderAdapter.position.toFloat() + marginStartPx
                        val finalThumbColor = thumbColor.copy(alpha = thumbColor.alpha * opacity.floatValue) // 将透明度作用于 thumb
                        if (isVertical) {
                            drawRoundRect(
                                color = finalThumbColor,
                                topLeft = Offset(x = trackLeftPos, y = actualThumbStartPos),
                                size = Size(thickness, actualThumbLength),
                                cornerRadius = cr
                            )
                        } else {
                            drawRoundRect(
                                color = finalThumbColor,
                                topLeft = Offset(x = actualThumbStartPos, y = size.height - thickness - endPad),
                                size = Size(actualThumbLength, thickness),
                                cornerRadius = cr
                            )
                        }
                    }
                }
            ),
        measurePolicy = measurePolicy
    )
}

private fun verticalMeasurePolicy(
    setContainerSize: (Int) -> Unit,
    density: Density,
    endPadding: Dp,
    thumbWidth: Dp
) = object : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        setContainerSize(constraints.maxHeight)
        val width =
            with(density) { (thumbWidth + endPadding * 2).roundToPx() }
                .coerceIn(constraints.minWidth, constraints.maxWidth)
        // Takes the whole max height, so the parent must give a bounded height, for example
        // fillMaxHeight. The width is thumb plus endPadding on both sides: 4.dp and 2.dp give
        // 8.dp.
        return layout(width, constraints.maxHeight) {}
    }
}

private fun horizontalMeasurePolicy(
    setContainerSize: (Int) -> Unit,
    density: Density,
    endPadding: Dp,
    thumbWidth: Dp
) = object : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Same rule on the other axis: takes the whole max width and needs it bounded.
        setContainerSize(constraints.maxWidth)
        val height =
            with(density) { (thumbWidth + endPadding * 2).roundToPx() }
                .coerceIn(constraints.minHeight, constraints.maxHeight)
        return layout(constraints.maxWidth, height) {}
    }
}

private fun Modifier.scrollBarPointerInput(
    key1: Any?,
    key2: Any?,
    key3: Any?,
    key4: Any?,
    block: suspend PointerInputScope.() -> Unit
) = then(ScrollBarPointerInputElement(key1, key2, key3, key4, block))

/**
 * Start and length are rounded separately, so the end is round(thumbSize) + start. For example,
 * position 10.4 and thumbSize 30.6 give 10 until 41.
 */
internal val SliderAdapter.thumbPixelRange: IntRange
    get() {
        val start = position.roundToInt()
        val endExclusive = thumbSize.roundToInt() + start
        return start until endExclusive
    }

/**
 * For LazyGridState supports vertical and horizontal orientations,
 * the number of items displayed per line varies
 * according to the orientation. This extension property calculates the number of items per line.
 */
internal val LazyGridState.slotsPerLine: Int
    get() = layoutInfo.run {
        // Counts visible items whose cross-axis index runs 0, 1, 2… in order and stops at the
        // first gap or -1. For example, columns 0, 1, 2, 0 give 3. An empty list, or a first item
        // not at index 0, gives 0, which is raised to 1.
        var count = 0
        for (item in visibleItemsInfo) {
            val index = if (orientation == Orientation.Vertical) item.column else item.row
            if (index == -1 || count != index) break
            count++
        }
        count
    }.coerceAtLeast(1)
