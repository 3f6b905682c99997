/*
 * Renders a vertical wheel picker for integers that a user can drag, fling, tap or hold. The wheel
 * keeps a fractional Animatable position that is whole at rest. Gestures and accessibility either
 * snap that position or start animations through shared step, fling and settle helpers. A
 * snapshotFlow collector passes every position change to the report helper, which works with a
 * NumberPickerTracker that remembers the index already reported. drawBehind reads the position on
 * every frame and draws the rows, splitting each label's style at the selection band. Around the
 * wheel sit a row layout for several columns, a divider modifier and pure math helpers for haptic
 * intensity, fling distance, fling landing and index hysteresis.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiScaledHaptic
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.truncate
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 乖乖组件 - 数字选择器
 *
 * @param value 当前选中的整数
 * @param onValueChange 选中值改变的回调
 * @param range 可选的整数范围 [min, max]
 * @param label 自定义数字格式化，例如中文数字 (i) -> "三"
 * @param unit 单位文本，例如 "级"
 * @param visibleItemCount 可见项数量，必须为奇数且大于等于3
 * @param wrapAround 是否允许无限循环滚动
 * @param ignorable 是否允许将值忽略
 * @param longPressStepInterval 长按步进的间隔 (毫秒)
 * @param colors 颜色配置
 * @param textStyle 文本样式
 * @param selectedTextSize 选中项文本大小
 * @param unselectedTextSize 未选中项文本大小
 * @param itemHeight 单项高度
 */
@Composable
fun NumberPicker(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    range: IntRange = 0..10,
    label: (Int) -> String = { it.toString() },
    unit: String = "",
    visibleItemCount: Int = 3,
    wrapAround: Boolean = true,
    ignorable: Boolean = false,
    longPressStepInterval: Long = NumberPickerDefaults.longPressStepInterval,
    colors: NumberPickerColors = NumberPickerDefaults.colors(),
    textStyle: TextStyle = COUITheme.textStyles.headlineM,
    selectedTextSize: Dp = NumberPickerDefaults.selectedTextSize,
    unselectedTextSize: Dp = NumberPickerDefaults.unselectedTextSize,
    itemHeight: Dp = NumberPickerDefaults.itemHeight,
) {
    // Forwards every argument to NumberPickerWheel. contentWidth and contentAlignment keep their
    // defaults, so the drawn column spans the full width and is centred.
    NumberPickerWheel(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        range = range,
        label = label,
        unit = unit,
        visibleItemCount = visibleItemCount,
        wrapAround = wrapAround,
        ignorable = ignorable,
        longPressStepInterval = longPressStepInterval,
        colors = colors,
        textStyle = textStyle,
        selectedTextSize = selectedTextSize,
        unselectedTextSize = unselectedTextSize,
        itemHeight = itemHeight,
    )
}

// Haptic intensity ranges between 50% and 100% according to the scroll speed.
private const val NumberPickerHapticMinIntensity = 50f
private const val NumberPickerHapticMaxIntensity = 100f
internal val NumberPickerHapticInterval = 25.milliseconds

// Fraction of a row the position must pass beyond the reported index before the
// next value is reported.
private const val NumberPickerValueChangeThreshold = 0.95f

// Scroll friction of the spline fling model.
private const val NumberPickerScrollFriction = 0.015f

/** Slowest fling velocity (px/s) that still triggers a fling instead of a settle. */
internal val NumberPickerMinFlingVelocity = 750f

/** Maximum fling velocity (px/s); the haptic intensity saturates at it. */
internal val NumberPickerMaxFlingVelocity = 5_000f

internal val NumberPickerFlingVelocityRatio = 1.6f

// Settle and fling animation timings and easings.
internal const val NumberPickerSnapDurationMillis = 300
internal val NumberPickerSnapEasing = CubicBezierEasing(0f, 0f, 0.4f, 1f)
internal val NumberPickerFlingEasing = CubicBezierEasing(0f, 0.23f, 0.1f, 1f)

// Half height of the band around the selected row.
private val NumberPickerBandHalfHeight = 24.dp

// The unit is drawn at a fixed distance from the column center.
private val NumberPickerSelectedValueWidth = 18.dp
/**
 * Together with half of NumberPickerSelectedValueWidth, this gives the horizontal gap from the
 * column centre to the unit text.
 */
private val NumberPickerUnitMarginStart = 4.dp
/**
 * Lifts the unit baseline above the value baseline by this amount.
 */
private val NumberPickerUnitMarginBottom = 2.dp

internal val NumberPickerDividerInset = 16.dp
/**
 * At draw time this is converted to pixels, truncated and raised to at least 1 px, so on
 * low-density screens the line is still one pixel thick.
 */
private val NumberPickerDividerThickness = 0.33f.dp

/** Lays out picker columns side by side. */
@Composable
internal fun NumberPickerRow(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Measures every child with minWidth 0, so a child may be narrower than its column. Each child
    // is then placed in its own equal-width column and centred vertically.
    Layout(
        content = content,
        modifier = modifier,
    ) { measurables, constraints ->
        val count = measurables.size
        // With no children, the row takes the smallest size its constraints allow and places
        // nothing.
        if (count == 0) {
            return@Layout layout(constraints.minWidth, constraints.minHeight) {}
        }
        // Each column gets an equal share of the available width.
        val boundedColumnWidth = if (constraints.hasBoundedWidth) constraints.maxWidth / count else null
        val placeables = measurables.map { measurable ->
            measurable.measure(
                if (boundedColumnWidth != null) {
                    constraints.copy(minWidth = 0, maxWidth = boundedColumnWidth)
                } else {
                    constraints.copy(minWidth = 0)
                },
            )
        }
        val columnWidth = boundedColumnWidth ?: placeables.maxOf { it.width }
        // Integer division can leave a remainder: 301 / 3 = 100, so the total is 300, which is
        // then coerced into the min/max constraints.
        val width = (columnWidth * count).coerceIn(constraints.minWidth, constraints.maxWidth)
        val height = placeables.maxOf { it.height }.coerceIn(constraints.minHeight, constraints.maxHeight)
        layout(width, height) {
            placeables.forEachIndexed { index, placeable ->
                // Columns are placed left to right in the callers' on-screen order, so the
                // alignment is resolved left to right as well.
                val x = columnWidth * index +
                    numberPickerColumnAlignment(index, count).align(placeable.width, columnWidth, LayoutDirection.Ltr)
                // Columns shorter than the tallest are centred vertically: a 100 px child in a 140
                // px row gets y = 20.
                placeable.place(x, (height - placeable.height) / 2)
            }
        }
    }
}

/**
 * Carries the whole picker state and gesture logic. Beyond the public parameters, contentWidth and
 * contentAlignment let the drawn column be narrower than the box and positioned inside it, while
 * touch handling still covers the whole box.
 */
@Composable
internal fun NumberPickerWheel(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    range: IntRange = 0..10,
    label: (Int) -> String = { it.toString() },
    unit: String = "",
    visibleItemCount: Int = 3,
    wrapAround: Boolean = true,
    ignorable: Boolean = false,
    longPressStepInterval: Long = NumberPickerDefaults.longPressStepInterval,
    colors: NumberPickerColors = NumberPickerDefaults.colors(),
    textStyle: TextStyle = COUITheme.textStyles.headlineM,
    selectedTextSize: Dp = NumberPickerDefaults.selectedTextSize,
    unselectedTextSize: Dp = NumberPickerDefaults.unselectedTextSize,
    itemHeight: Dp = NumberPickerDefaults.itemHeight,
    contentWidth: Dp = Dp.Unspecified,
    contentAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
) {
    // With an odd count, one row sits exactly at the centre with the same number of rows above and
    // below. Even counts or counts below 3 throw IllegalArgumentException during composition.
    require(visibleItemCount % 2 == 1 && visibleItemCount >= 3) {
        "visibleItemCount must be odd and at least 3, but was $visibleItemCount"
    }
    require(range.first <= range.last) { "range must not be empty" }

    // Example: range 0..10 gives 11 values. With ignorable set, itemCount is 12 and the extra
    // "ignored" row sits at index 11, after the last value.
    val valueCount = range.last - range.first + 1
    // Ignorable extends the wheel with one extra row which is the "ignored" state.
    val itemCount = valueCount + if (ignorable) 1 else 0
    val ignoredIndex = if (ignorable) valueCount else -1

    // The ignored sentinel only counts when ignorable is true; otherwise that value is simply
    // coerced into range like any other.
    val isIgnored = ignorable && value == NumberPickerDefaults.ignoredValue
    // Out-of-range values are clamped rather than rejected: value 15 with range 0..10 centres
    // index 10.
    val coercedValue = value.coerceIn(range)
    // Index of the value centred when the wheel is at rest.
    val currentIndex = if (isIgnored) ignoredIndex else coercedValue - range.first
    // Wrapping is decided from valueCount, not itemCount. For example, range 0..2 with 3 visible
    // rows never wraps, even when wrapAround is true.
    val canWrap = wrapAround && valueCount > visibleItemCount

    val haptic = rememberCouiScaledHaptic()
    val playClick = rememberNumberPickerClickSound()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // The wheel position is fractional: whole at rest, fractional while dragging
    // or animating.
    val position = remember { Animatable(currentIndex.toFloat()) }
    // The index this wheel has reported via onValueChange.
    val tracker = remember { NumberPickerTracker(currentIndex) }

    var pressed by remember { mutableStateOf(false) }
    // Shared by taps, flings, settles and the external-sync effect. The effect checks it so that
    // it does not snap over an animation that is still running.
    val animationJob = remember { mutableStateOf<Job?>(null) }

    // The long-lived coroutines below (the snapshotFlow collector keyed on Unit and the
    // pointerInput block) read these holders. They therefore see new callbacks and sizes without
    // being restarted.
    val latestOnValueChange = rememberUpdatedState(onValueChange)
    val latestPerformHaptic = rememberUpdatedState(haptic)
    val latestPlayClick = rememberUpdatedState(playClick)
    // Px-defined constants scale with the platform velocity scale.
    val velocityScale = numberPickerVelocityScale(density.density)
    val minFlingVelocity = NumberPickerMinFlingVelocity * velocityScale
    val maxFlingVelocity = NumberPickerMaxFlingVelocity * velocityScale
    val ignoreBarOffset = NumberPickerIgnoreBarOffsetPx * velocityScale
    val latestMaxFlingVelocity = rememberUpdatedState(maxFlingVelocity)
    val latestRowPx by rememberUpdatedState(with(density) { itemHeight.toPx() })
    val latestRangeStart = rememberUpdatedState(range.first)
    val latestIgnoredIndex = rememberUpdatedState(ignoredIndex)
    val latestItemCount = rememberUpdatedState(itemCount)
    val latestCanWrap = rememberUpdatedState(canWrap)
    val latestStepInterval = rememberUpdatedState(longPressStepInterval)

    // The wheel's reporting, settling, steps and flings are the shared functions of
    // AwaitWheelDrag.kt, fed with these updated states.
    fun clampPosition(target: Float): Float = clampPosition(latestCanWrap, latestItemCount, target)

    // Externally driven value changed (not by this gesture): follow it instantly.
    LaunchedEffect(currentIndex, itemCount, canWrap) {
        // While a finger is down or an animation is in flight, the wheel itself is the source of
        // truth, so an incoming value is ignored and not allowed to jump the wheel.
        if (pressed || animationJob.value?.isActive == true) return@LaunchedEffect
        // Compares the reported index, wrapped into range, and the raw position with the incoming
        // index. This catches both a different value and a wheel left between rows.
        if (wrapIndex(latestCanWrap, latestItemCount, tracker.reported) != currentIndex ||
            position.value != currentIndex.toFloat()
        ) {
            // The tracker is rebased to the new index around the snap, so that the snap itself is
            // not treated as the user scrolling.
            tracker.rebase(currentIndex) { position.snapTo(currentIndex.toFloat()) }
        }
    }

    // Runs for the composition's lifetime. Each observed position value is passed to report
    // together with a monotonic timestamp.
    LaunchedEffect(Unit) {
        snapshotFlow { position.value }
            .collect { current ->
                report(
                    tracker, latestPerformHaptic, latestMaxFlingVelocity, latestPlayClick, latestOnValueChange,
                    latestCanWrap, latestItemCount, latestIgnoredIndex, latestRangeStart,
                    current, TimeSource.Monotonic.markNow(),
                )
            }
    }

    // Each wrapper binds the helper to this wheel's state and updated-state holders, so that the
    // gesture code can call it with few arguments.
    suspend fun settle() = settle(
        position, tracker, latestCanWrap, latestItemCount, latestPerformHaptic, latestMaxFlingVelocity,
        latestPlayClick, latestOnValueChange, latestIgnoredIndex, latestRangeStart,
    )

    // Launches in the composition scope and records the Job in animationJob, which lets a new
    // touch cancel it.
    fun launchAnimation(block: suspend () -> Unit) = launchAnimation(scope, animationJob, block)

    // Steps relative to the running animation's target so rapid steps chain.
    fun step(rows: Int) = step(
        position, animationJob, latestCanWrap, latestItemCount, tracker, latestPerformHaptic,
        latestMaxFlingVelocity, latestPlayClick, latestOnValueChange, latestIgnoredIndex, latestRangeStart,
        scope, rows,
    )

    // Receives the clamped release velocity, the row height in pixels, the drag position at
    // release and the last per-event drag delta.
    fun fling(velocity: Float, rowPx: Float, from: Float, lastMovePx: Float) = fling(
        density, tracker, position, latestCanWrap, latestItemCount, latestPerformHaptic, latestMaxFlingVelocity,
        latestPlayClick, latestOnValueChange, latestIgnoredIndex, latestRangeStart, scope, animationJob,
        velocity, rowPx, from, lastMovePx,
    )

    // Cache size for laid-out text. Each drawn row is measured in two styles, and the unit adds
    // one more layout. For example, 3 visible rows draw up to 6 rows, so 12 row layouts are
    // needed.
    val textMeasurer = rememberTextMeasurer((visibleItemCount + 3) * 2 + 2)
    // Fills in a Medium weight only when the caller gave none. It drops lineHeight so that
    // measured layouts depend on the font metrics alone.
    val resolvedTextStyle = remember(textStyle) {
        textStyle.copy(
            fontWeight = textStyle.fontWeight ?: FontWeight.Medium,
            lineHeight = TextUnit.Unspecified,
        )
    }
    // Dp.toSp divides by the font scale, so the label keeps the same pixel size whatever the
    // user's font-size setting.
    val selectedStyle = remember(selectedTextSize, resolvedTextStyle, density) {
        resolvedTextStyle.copy(fontSize = with(density) { selectedTextSize.toSp() })
    }
    val unselectedStyle = remember(resolvedTextStyle, unselectedTextSize, density) {
        resolvedTextStyle.copy(fontSize = with(density) { unselectedTextSize.toSp() })
    }
    // The unit style ignores textStyle entirely and uses a fixed size and Normal weight.
    val unitStyle = remember(density) {
        TextStyle(
            fontSize = with(density) { NumberPickerDefaults.unitTextSize.toSp() },
            fontWeight = FontWeight.Normal,
        )
    }
    // Midpoint of the unselected font's top and bottom, used as the offset from a row's centre to
    // its text baseline. Labels in both sizes therefore share one baseline per row.
    val fontCenter = remember(unselectedTextSize, density) {
        val (top, bottom) = numberPickerFontTopBottom(with(density) { unselectedTextSize.toPx() })
        (top + bottom) / 2f
    }

    val selectedColor = colors.selectedTextColor
    val unselectedColor = colors.unselectedTextColor
    val latestLabel by rememberUpdatedState(label)
    // Used only for the accessibility description; the drawn ignored row is the bar pair, not this
    // text.
    val displayedLabel = if (isIgnored) {
        NumberPickerIgnoredDescription
    } else {
        label(coercedValue)
    }

    // A Box, unlike a Spacer, takes the minimum width when no width is given.
    Box(
        modifier
            .widthIn(min = NumberPickerDefaults.minWidth)
            .height(itemHeight * visibleItemCount)
            .clipToBounds()
            .semantics {
                // Example: value 5 in range 0..10 reads as "5, 0 - 10". The ignored state reads
                // "--, 0 - 10".
                contentDescription = "$displayedLabel, ${range.first} - ${range.last}"
                if (enabled) {
                    // Exposes the wheel as a stepped range over item indices. Twelve items give
                    // the range 0..11 with 10 intermediate steps, which makes 12 discrete
                    // positions in total.
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        currentIndex.toFloat(),
                        0f..(itemCount - 1).toFloat(),
                        (itemCount - 2).coerceAtLeast(0),
                    )
                    // Example: currentIndex 3 and target 7.4 round to 7, so the wheel steps 4
                    // rows. A target outside the range is clamped to the first or last item. The
                    // handler always reports success.
                    setProgress { target ->
                        val index = target.roundToInt().coerceIn(0, itemCount - 1)
                        if (index != currentIndex) {
                            step(index - currentIndex)
                        }
                        true
                    }
                }
            }
            .then(
                if (enabled) {
                    // Keys restart the gesture loop when the row count or density changes, since
                    // rowPx and the band size depend on them.
                    Modifier.pointerInput(visibleItemCount, density) {
                        val touchSlop = viewConfiguration.touchSlop
                        val longPressTimeout = viewConfiguration.longPressTimeoutMillis
                        awaitEachGesture {
                            // Accepts a down event even if a child already consumed it, so the
                            // wheel always tracks the press.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            pressed = true
                            // The finger takes over immediately: a running fling or settle stops
                            // where it is, and dragging continues from that spot.
                            animationJob.value?.cancel()
                            val rowPx = size.height.toFloat() / visibleItemCount
                            val centerY = size.height / 2f
                            val bandHalf = NumberPickerBandHalfHeight.toPx()
                            // Rows above and below the selection band step the wheel on
                            // tap and keep stepping while held.
                            val direction = when {
                                down.position.y < centerY - bandHalf -> -1
                                down.position.y > centerY + bandHalf -> 1
                                else -> 0
                            }
                            // Started at once for presses outside the band, with the long-press
                            // timeout passed in. It is cancelled as soon as the press turns into a
                            // drag or ends.
                            val repeatJob = if (direction != 0) {
                                scope.launch {
                                    holdRepeat(
                                        longPressTimeout, direction, position, animationJob, latestCanWrap,
                                        latestItemCount, tracker, latestPerformHaptic, latestMaxFlingVelocity,
                                        latestPlayClick, latestOnValueChange, latestIgnoredIndex, latestRangeStart,
                                        scope, latestStepInterval,
                                    )
                                }
                            } else null
                            val velocityTracker = VelocityTracker()
                            velocityTracker.addPosition(down.uptimeMillis, down.position)
                            // Starts from the live position, which may be fractional if an
                            // animation was just cancelled.
                            var dragPosition = position.value
                            var totalDrag = 0f
                            var lastMovePx = 0f
                            var dragging = false
                            var upTime = down.uptimeMillis
                            try {
                                while (true) {
                                    val event = awaitPointerEvent()
                                    // If the tracked pointer vanishes from the event (for example,
                                    // the gesture was cancelled), the loop ends as if released,
                                    // but upTime keeps the down time.
                                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                    if (!change.pressed) {
                                        upTime = change.uptimeMillis
                                        break
                                    }
                                    val delta = change.positionChange().y
                                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                                    totalDrag += delta
                                    // Movement below the platform touch slop is treated as jitter.
                                    // Crossing the slop once turns the press into a drag for the
                                    // rest of the gesture and stops any held-step repeat.
                                    if (!dragging && abs(totalDrag) > touchSlop) {
                                        dragging = true
                                        repeatJob?.cancel()
                                    }
                                    if (dragging) {
                                        lastMovePx = delta
                                        // Moving the finger down lowers the position. With rowPx
                                        // 50, a 25 px downward move shifts the wheel by −0.5 rows,
                                        // bringing earlier values in from the top.
                                        dragPosition = clampPosition(dragPosition - delta / rowPx)
                                        val target = dragPosition
                                        // Pointer-event scopes restrict which suspend calls they
                                        // allow, so the suspending snapTo is launched in the
                                        // composition scope instead of being awaited here.
                                        scope.launch { position.snapTo(target) }
                                        // Consumes drag moves so that parents, such as a scroll
                                        // container, do not also scroll.
                                        change.consume()
                                    }
                                }
                            } finally {
                                // Runs even when the gesture coroutine is cancelled, so the
                                // pressed flag never stays stuck and the external-sync effect can
                                // resume.
                                repeatJob?.cancel()
                                pressed = false
                            }
                            if (dragging) {
                                // The release velocity is clamped to the density-scaled maximum
                                // before the fling check.
                                val velocity = velocityTracker.calculateVelocity().y
                                    .coerceIn(-maxFlingVelocity, maxFlingVelocity)
                                // A fast release flings; a slower one settles to the nearest row.
                                if (abs(velocity) >= minFlingVelocity) {
                                    fling(velocity, rowPx, dragPosition, lastMovePx)
                                } else {
                                    launchAnimation { settle() }
                                }
                            } else if (direction != 0 && upTime - down.uptimeMillis < longPressTimeout) {
                                step(direction)
                            } else if (direction == 0) {
                                // A touch in the band that never dragged still settles, which
                                // re-aligns a wheel left between rows by the cancelled animation.
                                launchAnimation { settle() }
                            }
                        }
                    }
                } else {
                    Modifier
                },
            )
            .drawBehind {
                // A specified contentWidth is clamped to the box width; otherwise the column fills
                // the box.
                val columnWidth = if (contentWidth.isSpecified) {
                    contentWidth.toPx().coerceIn(0f, size.width)
                } else {
                    size.width
                }
                // Alignment follows the layout direction, so Start in right-to-left layouts puts
                // the column on the right edge.
                val columnStart = contentAlignment.align(
                    columnWidth.roundToInt(),
                    size.width.roundToInt(),
                    layoutDirection,
                )
                // Reading position.value inside drawBehind means each animation frame redraws
                // without recomposing.
                drawNumberPickerRows(
                    textMeasurer = textMeasurer,
                    position = position.value,
                    visibleItemCount = visibleItemCount,
                    itemCount = itemCount,
                    ignoredIndex = ignoredIndex,
                    wrap = canWrap,
                    labelOf = { latestLabel(range.first + it) },
                    unit = unit,
                    centerX = columnWidth / 2f + columnStart,
                    isRtl = layoutDirection == LayoutDirection.Rtl,
                    selectedStyle = selectedStyle,
                    unselectedStyle = unselectedStyle,
                    unitStyle = unitStyle,
                    fontCenter = fontCenter,
                    ignoreBarScale = unselectedTextSize / selectedTextSize,
                    ignoreBarOffset = ignoreBarOffset,
                    selectedColor = selectedColor,
                    unselectedColor = unselectedColor,
                )
            },
    )
}

/**
 * Pulls the outer columns toward the middle: with 3 columns, the first aligns to the end of its
 * cell, the last to the start, and the middle is centred. A single column is centred.
 */
internal fun numberPickerColumnAlignment(index: Int, count: Int): Alignment.Horizontal = when {
    count <= 1 -> Alignment.CenterHorizontally
    index == 0 -> Alignment.End
    index == count - 1 -> Alignment.Start
    else -> Alignment.CenterHorizontally
}

/**
 * The wheel itself: rows positioned at integer offsets around the fractional
 * [position]. Text inside the band around the centre is drawn in the selected
 * style and colour, text outside it in the unselected ones.
 */
private fun DrawScope.drawNumberPickerRows(
    textMeasurer: TextMeasurer,
    position: Float,
    visibleItemCount: Int,
    itemCount: Int,
    ignoredIndex: Int,
    wrap: Boolean,
    labelOf: (Int) -> String,
    unit: String,
    centerX: Float,
    isRtl: Boolean,
    selectedStyle: TextStyle,
    unselectedStyle: TextStyle,
    unitStyle: TextStyle,
    fontCenter: Float,
    ignoreBarScale: Float,
    ignoreBarOffset: Float,
    selectedColor: Color,
    unselectedColor: Color,
) {
    // The row height comes from the drawn height, not from itemHeight, so this drawing matches the
    // gesture code's rowPx.
    val rowPx = size.height / visibleItemCount
    val centerY = size.height / 2f
    val bandHalf = NumberPickerBandHalfHeight.toPx()
    val bandTop = centerY - bandHalf
    val bandBottom = centerY + bandHalf
    val half = visibleItemCount / 2
    // Draws one extra row beyond each visible edge. Example: position 4.3 with 3 visible rows
    // gives rows 2 through 7, so partially visible rows are never missing.
    val first = floor(position).toInt() - half - 1
    val last = ceil(position).toInt() + half + 1

    for (row in first..last) {
        // With wrapping, row −1 in a 12-item wheel maps to index 11. Without wrapping, rows
        // outside 0 until itemCount are skipped, leaving blank space at the ends.
        val index = if (wrap) row.mod(itemCount) else if (row in 0 until itemCount) row else continue
        // Example: centerY 75, rowPx 50, position 4.3 puts row 5 at y 110, 0.7 rows below the
        // centre.
        val rowCenter = centerY + (row - position) * rowPx
        // The ignored row draws scaled bars instead of text, always in the unselected colour.
        if (index == ignoredIndex) {
            drawIgnoreBars(
                centerX = centerX,
                barCenterY = rowCenter + ignoreBarOffset,
                rowOffset = (rowCenter - centerY) / rowPx,
                minScale = ignoreBarScale,
                color = unselectedColor,
            )
        } else {
            val text = labelOf(index)
            val normal = measureRow(textMeasurer, text, unselectedStyle)
            val focus = measureRow(textMeasurer, text, selectedStyle)
            val baseline = rowCenter - fontCenter
            // A label at least as wide as the drawing area is drawn from the left edge rather than
            // centred, which keeps its start visible.
            val tooWide = normal.size.width >= size.width

            // Each label is drawn twice with complementary clips: the unselected layout outside
            // the band and the selected layout inside it. A row crossing the band edge is split at
            // that edge.
            clipRect(top = bandTop, bottom = bandBottom, clipOp = ClipOp.Difference) {
                val x = if (tooWide) 0f else centerX - normal.size.width / 2f
                drawText(
                    textLayoutResult = normal,
                    color = unselectedColor,
                    topLeft = Offset(x, baseline - normal.firstBaseline),
                )
            }
            clipRect(top = bandTop, bottom = bandBottom, clipOp = ClipOp.Intersect) {
                val x = if (tooWide) 0f else centerX - focus.size.width / 2f
                drawText(
                    textLayoutResult = focus,
                    color = selectedColor,
                    topLeft = Offset(x, baseline - focus.firstBaseline),
                )
            }
        }
    }

    // The unit sits beside the selected value at a fixed distance from the center.
    if (unit.isNotEmpty()) {
        // The unit is drawn once, fixed at the centre row's baseline, and it does not move with
        // the wheel.
        val baseline = centerY - fontCenter - NumberPickerUnitMarginBottom.toPx()
        val unitLayout = measureRow(textMeasurer, unit, unitStyle)
        val gap = (NumberPickerSelectedValueWidth / 2 + NumberPickerUnitMarginStart).toPx()
        // In right-to-left layouts the unit's right edge ends the same gap before the centre,
        // mirroring its left-to-right placement.
        val x = if (isRtl) centerX - gap - unitLayout.size.width else centerX + gap
        drawText(
            textLayoutResult = unitLayout,
            color = selectedColor,
            topLeft = Offset(x, baseline - unitLayout.firstBaseline),
        )
    }
}

/**
 * The ignored row's "--": two bars symmetric around [centerX], scaled down to
 * [minScale] as the row moves half a row or more away from the centre.
 */
private fun DrawScope.drawIgnoreBars(
    centerX: Float,
    barCenterY: Float,
    rowOffset: Float,
    minScale: Float,
    color: Color,
) {
    // Example: with minScale 0.5, the bars are full size at the centre, 0.75 at a quarter-row
    // offset, and 0.5 from half a row outward.
    val distance = abs(rowOffset)
    val scale = if (distance < 0.5f) 1f - (1f - minScale) * 2f * distance else minScale
    val barWidth = NumberPickerIgnoreBarWidth.toPx() * scale
    val barHeight = NumberPickerIgnoreBarHeight.toPx() * scale
    // The bar centres sit half this pitch either side of centerX, so the visible gap between the
    // bars is the spacing times the scale.
    val pitch = (NumberPickerIgnoreBarWidth + NumberPickerIgnoreBarSpacing).toPx() * scale
    for (side in floatArrayOf(-0.5f, 0.5f)) {
        val x = centerX + pitch * side
        drawRect(
            color = color,
            topLeft = Offset(x - barWidth / 2f, barCenterY - barHeight / 2f),
            size = Size(barWidth, barHeight),
        )
    }
}

/**
 * Single-line, non-wrapping layout. Long labels are measured at full width, which is how
 * drawNumberPickerRows detects labels that are too wide.
 */
private fun measureRow(
    textMeasurer: TextMeasurer,
    text: String,
    style: TextStyle,
): TextLayoutResult = textMeasurer.measure(text = text, style = style, softWrap = false, maxLines = 1)

/**
 * Haptic intensity for a scroll speed: a linear map between
 * [NumberPickerHapticMinIntensity] and [NumberPickerHapticMaxIntensity], clamped,
 * as a fraction of 1.
 */
internal fun numberPickerHapticIntensity(
    speed: Float,
    maxVelocity: Float,
): Float {
    // Avoids dividing by zero or a negative limit by returning the minimum intensity, which is
    // 0.5.
    if (maxVelocity <= 0f) return NumberPickerHapticMinIntensity / 100f
    // Example: speed 2500 with max 5000 gives 2500 / 5000 × 50 + 50 = 75, returned as 0.75. Speeds
    // above the maximum are clamped at 1.0.
    val intensity = speed / maxVelocity * (NumberPickerHapticMaxIntensity - NumberPickerHapticMinIntensity) +
        NumberPickerHapticMinIntensity
    return intensity.coerceIn(NumberPickerHapticMinIntensity, NumberPickerHapticMaxIntensity) / 100f
}

/**
 * Spline fling model: returns the travel distance (px) and duration of a fling
 * with [velocity] (px/s).
 */
internal fun numberPickerFling(velocity: Float, density: Float): NumberPickerFling {
    // Only the magnitude of the velocity is used, so the returned distance is always non-negative
    // and the caller supplies the direction. A zero velocity makes the logarithm negative
    // infinity, which yields zero distance and zero duration.
    val physicalCoeff = 160f * density * 386.0878f * 0.84f
    val decelerationRate = ln(0.78) / ln(0.9)
    val splineDeceleration =
        ln(abs(velocity) * 0.35 / (NumberPickerScrollFriction * physicalCoeff))
    val distance =
        NumberPickerScrollFriction * physicalCoeff *
            exp(decelerationRate / (decelerationRate - 1.0) * splineDeceleration)
    val duration =
        exp(splineDeceleration / (decelerationRate - 1.0)) * 1000.0
    // The computed duration, in milliseconds, is stretched by 1.5 before being truncated to an
    // Int.
    return NumberPickerFling(distance.toFloat(), (1.5 * duration).toInt())
}

/**
 * Converts a fling distance into rows.
 */
internal fun numberPickerQuantisedRows(
    distance: Float,
    rowPx: Float,
): Float {
    // A non-positive row height returns 0 rows, so no fling travel is computed.
    if (rowPx <= 0f) return 0f
    val rows = distance / rowPx
    // Flings longer than one row land on whole rows: 230 px at 50 px per row gives 4.6, which
    // becomes 4. Shorter flings keep the fraction, so 30 px gives 0.6.
    return if (rows > 1f) floor(rows) else rows
}

/**
 * Predicts the fling landing position in row coordinates from the reported row,
 * the current position, the last drag movement and the quantised fling rows.
 */
internal fun numberPickerFlingTarget(
    reported: Int,
    position: Float,
    lastMoveRows: Float,
    velocity: Float,
    rows: Float,
): Float {
    // Works relative to the reported row. Example: reported 5, position 5.2, lastMoveRows 0.1,
    // positive velocity and 3 rows give offset −0.2, landing truncate(−0.1) + 3 = 3, and a target
    // of 2.
    val offset = reported - position
    // A positive velocity (finger moving down) lands at a lower index, matching the drag direction
    // in the gesture loop.
    val landing = if (velocity >= 0f) {
        truncate(offset + lastMoveRows) + rows
    } else {
        truncate(offset - lastMoveRows) - rows
    }
    return reported - landing
}

/**
 * Hysteresis around the current reported row: the reported index only moves
 * once the position passes [NumberPickerValueChangeThreshold] rows beyond it.
 */
internal fun numberPickerHysteresisIndex(
    reported: Int,
    position: Float,
): Int {
    // Example: reported 5 and position 5.96 report 6, while 5.9 stays at 5. A jump to 7.0 walks
    // the index up one row at a time to 7. Going down, 4.04 reports 4.
    var index = reported
    while (position > index + NumberPickerValueChangeThreshold) index++
    while (position < index - NumberPickerValueChangeThreshold) index--
    return index
}

/** Draws the two divider lines bounding the selection band. */
fun Modifier.numberPickerDividers(
    color: Color,
    inset: Dp = NumberPickerDividerInset,
): Modifier = drawBehind {
    // All coordinates are truncated to whole pixels, and the thickness is at least 1 px, so the
    // lines render crisply.
    val thickness = NumberPickerDividerThickness.toPx().toInt().coerceAtLeast(1).toFloat()
    val insetPx = inset.toPx().toInt().toFloat()
    // Uses the same band half-height as the row drawing, so the lines sit on the band edges where
    // label styles switch. Example: height 150 with a 24 px radius puts lines at y 51 and 99.
    val radius = NumberPickerBandHalfHeight.toPx().toInt()
    val center = size.height / 2f
    val top = (center - radius).toInt().toFloat()
    val bottom = (center + radius).toInt().toFloat()
    val width = size.width - 2f * insetPx
    // In a container narrower than both insets combined, nothing is drawn.
    if (width <= 0f) return@drawBehind
    drawRect(
        color = color,
        topLeft = Offset(insetPx, top),
        size = Size(width, thickness),
    )
    drawRect(
        color = color,
        topLeft = Offset(insetPx, bottom),
        size = Size(width, thickness),
    )
}

// Ignored-row "--" metrics.
private val NumberPickerIgnoreBarWidth = 17.67f.dp
private val NumberPickerIgnoreBarHeight = 1.67f.dp
private val NumberPickerIgnoreBarSpacing = 4.67f.dp
/**
 * A raw pixel value, multiplied by the velocity scale before use, that pushes the ignore bars down
 * from the row centre.
 */
private const val NumberPickerIgnoreBarOffsetPx = 33.75f
/**
 * Used for the accessibility description when the ignored row is selected.
 */
private const val NumberPickerIgnoredDescription = "--"
