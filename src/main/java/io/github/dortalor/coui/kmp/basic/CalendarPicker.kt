/*
 * Renders a month calendar picker: a header with a month/year label and chevrons above a
 * horizontal pager that shows one month grid per page, plus a toggle that cross-fades the grid
 * into a wheel date picker. CalendarPicker clamps the incoming value, owns the pager state and the
 * expanded flag, and passes derived values down. The header and grid report back only through
 * callbacks, and a new selection leaves only through onValueChange rather than being stored here.
 * Each month page draws its grid on one Canvas and stacks a grid of invisible semantics nodes over
 * it, so accessibility sees one button per day. Months are handled as a single index that is
 * decoded as year = index / 12 and month = index % 12 + 1.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Multiplies the selected pill's alpha while a finger is held on that cell, so the press shows
 * through the selection colour.
 */
private const val SELECTED_PRESSED_ALPHA = 0.6901961f

private const val CALENDAR_MAX_FONT_SCALE = 1.15f

/**
 * Shared by programmatic page changes and the fling snap, so chevron clicks, external value
 * changes and swipes all settle with the same timing.
 */
private const val PAGE_SCROLL_DURATION_MILLIS = 300

/**
 * Applied to both fades only when switching to the wheel view; collapsing starts both fades with
 * no delay.
 */
private const val EXPAND_SWAP_DELAY_MILLIS = 120

private const val SELECT_DURATION_MILLIS = 280

private const val DESELECT_DURATION_MILLIS = 150

/**
 * Fade-in length for the incoming content and for the chevrons reappearing after collapse.
 */
private const val FADE_IN_DURATION_MILLIS = 280

/**
 * Fade-out length for the outgoing content and for the chevrons hiding on expand.
 */
private const val FADE_OUT_DURATION_MILLIS = 150

/**
 * Easing for page scrolls, the fling snap and the chevrons' fade-in.
 */
internal val CalendarPageEasing = CubicBezierEasing(0.3f, 0.0f, 0.1f, 1.0f)

/**
 * Easing for the fade-outs of the outgoing content and of the hiding chevrons.
 */
internal val CalendarFadeOutEasing = CubicBezierEasing(0.33f, 0.0f, 0.67f, 1.0f)

/**
 * Radius of the circular press feedback shared by both chevrons and the expand arrow.
 */
private val CalendarButtonPressRadius = 24.dp

/**
 * Built once at file level and reused by every chevron; it is stroked, not filled, and mirrored
 * horizontally for the forward button in left-to-right layouts.
 */
private val ChevronPath = Path().apply {
    moveTo(13.84f, 5.636f)
    lineTo(7.829f, 11.646f)
    cubicTo(7.634f, 11.842f, 7.634f, 12.158f, 7.829f, 12.354f)
    lineTo(13.84f, 18.364f)
}

/**
 * Closed outline that the header's expand toggle fills rather than strokes; built once and shared
 * across recompositions.
 */
private val ArrowPath = Path().apply {
    moveTo(4.1f, 5.5f)
    lineTo(11.9f, 5.5f)
    quadraticTo(12.5f, 5.5f, 12.5f, 6.1f)
    quadraticTo(12.5f, 6.3f, 12.37f, 6.48f)
    lineTo(8.58f, 11.22f)
    quadraticTo(8.03f, 11.72f, 7.47f, 11.22f)
    lineTo(3.63f, 6.48f)
    quadraticTo(3.37f, 5.95f, 3.72f, 5.63f)
    quadraticTo(3.9f, 5.5f, 4.1f, 5.5f)
    close()
}

/**
 * The picker does not store the chosen date: selection is derived only from value, so the caller
 * must pass the date it receives in onValueChange back in as value for the selection to move.
 * minDate and maxDate bound both the pages (one per month from minDate's month through maxDate's
 * month) and the selectable days. Throws IllegalArgumentException from require when maxDate
 * precedes minDate or when firstDayOfWeek is outside 1..7.
 */
@Composable
fun CalendarPicker(
    value: DateValue,
    onValueChange: (DateValue) -> Unit,
    modifier: Modifier = Modifier,
    minDate: DateValue = CalendarPickerDefaults.MinDate,
    maxDate: DateValue = CalendarPickerDefaults.MaxDate,
    today: DateValue = CalendarPickerDefaults.today(),
    firstDayOfWeek: Int = CalendarPickerDefaults.FirstDayOfWeek,
    monthYearLabel: (Int, Int) -> String = CalendarPickerDefaults.monthYearLabel(),
    weekdayLabel: (Int) -> String = CalendarPickerDefaults.weekdayLabel(),
    dayLabel: (Int) -> String = CalendarPickerDefaults.DayLabel,
    colors: CalendarPickerColors = CalendarPickerDefaults.calendarPickerColors(),
    headerTextStyle: TextStyle = COUITheme.textStyles.headlineXS,
    weekdayTextStyle: TextStyle = COUITheme.textStyles.buttonM,
    dayTextStyle: TextStyle = COUITheme.textStyles.headlineXS,
    insideMargin: PaddingValues = CalendarPickerDefaults.InsideMargin,
) {
    // Bounds are compared as epoch days, so the range checks and clamping below are plain Long
    // comparisons across month and year boundaries.
    val minEpoch = civilToEpochDay(minDate.year, minDate.month, minDate.day)
    val maxEpoch = civilToEpochDay(maxDate.year, maxDate.month, maxDate.day)
    require(minEpoch <= maxEpoch) { "maxDate must be >= minDate" }
    require(firstDayOfWeek in 1..7) { "firstDayOfWeek must be in 1..7 (1 = Sunday)" }

    // Resolve the externally provided selection and clamp it into the allowed range.
    val safeMonth = value.month.coerceIn(1, 12)
    // Broken parts are repaired before conversion: month 13 becomes 12, day 0 becomes 1, and day
    // 31 in February is cut to daysInMonth's count for that month. The whole date is then clamped
    // into minEpoch..maxEpoch, so a value before minDate shows minDate as selected without calling
    // onValueChange.
    val selectedEpoch = civilToEpochDay(value.year, safeMonth, value.day.coerceIn(1, daysInMonth(value.year, safeMonth)))
        .coerceIn(minEpoch, maxEpoch)
    // Recomputed only when the clamped epoch changes, so a new but equal DateValue from the caller
    // does not redo the conversion.
    val selected = remember(selectedEpoch) { epochDayToCivil(selectedEpoch) }
    // Page of the selected month counted from minDate's month. With the year * 12 + month - 1
    // indexing the header decodes, minDate in November 2023 and a selection in February 2024 give
    // page 3. The clamp keeps the page in 0..pageCount - 1.
    val selectedPage = (monthIndex(selected.year, selected.month) - monthIndex(minDate.year, minDate.month))
        .coerceIn(0, monthIndex(maxDate.year, maxDate.month) - monthIndex(minDate.year, minDate.month))

    // Inclusive of both end months: minDate and maxDate in the same month give exactly 1 page.
    val pageCount = monthIndex(maxDate.year, maxDate.month) - monthIndex(minDate.year, minDate.month) + 1
    // initialPage is used only on first composition; later selection changes reach the pager
    // through the LaunchedEffect below.
    val pagerState = rememberPagerState(initialPage = selectedPage) { pageCount }
    val scope = rememberCoroutineScope()
    // True means the wheel view is shown. It is a MutableState rather than a plain var so that
    // returnToSelected can read and flip it from the header's click handler.
    val expandedState = remember { mutableStateOf(false) }
    val isExpanded by expandedState

    // Keep the pager synced with external value changes (skipped while expanded).
    LaunchedEffect(selectedPage, isExpanded) {
        // The page check avoids an animation when the user has already swiped to the selected
        // month. The effect restarts, cancelling any running scroll, whenever the selected page
        // changes or the expanded flag flips.
        if (!isExpanded && pagerState.currentPage != selectedPage) {
            pagerState.animateScrollToPage(
                selectedPage,
                pageOffsetFraction = 0f,
                animationSpec = tween(PAGE_SCROLL_DURATION_MILLIS, easing = CalendarPageEasing),
            )
        }
    }

    // Read the latest callback and bounds from inside stable handlers so they don't churn.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    // Held as State so that the remembered onDaySelected below checks taps against the current
    // bounds even after minDate or maxDate change.
    val currentMinEpoch by rememberUpdatedState(minEpoch)
    val currentMaxEpoch by rememberUpdatedState(maxEpoch)
    val onDaySelected = remember {
        { date: DateValue ->
            val epoch = civilToEpochDay(date.year, date.month, date.day)
            // Out-of-range dates are dropped without calling onValueChange; this includes a tapped
            // blank cell that maps to a day of a neighbouring month beyond the bounds.
            if (epoch in currentMinEpoch..currentMaxEpoch) currentOnValueChange(date)
        }
    }

    // Use the settled page while dragging so the header doesn't flicker through
    // intermediate pages.
    val isDragged by pagerState.interactionSource.collectIsDraggedAsState()
    // targetPage moves as soon as a chevron click or a programmatic scroll starts, so in those
    // cases the header switches months immediately.
    val headerPageIndex = if (isDragged) pagerState.settledPage else pagerState.targetPage
    // While expanded the wheel drives the selection, so the label follows the selected month
    // instead of the pager page.
    val displayedMonth = if (isExpanded) {
        monthIndex(selected.year, selected.month)
    } else {
        monthIndex(minDate.year, minDate.month) + headerPageIndex
    }
    val dateDescription = rememberDateFormatter(PickerDateFormat.FullDate)

    // Cap large system font scales so the calendar grid keeps its layout.
    val fontScale = LocalDensity.current.fontScale
    // Keyed on the incoming style and fontScale, so each capped copy is rebuilt only when one of
    // them changes; these locals shadow the parameters for the rest of the function.
    val headerTextStyle = remember(headerTextStyle, fontScale) { headerTextStyle.calendarFontScaleCapped(fontScale) }
    val weekdayTextStyle = remember(weekdayTextStyle, fontScale) { weekdayTextStyle.calendarFontScaleCapped(fontScale) }
    val dayTextStyle = remember(dayTextStyle, fontScale) { dayTextStyle.calendarFontScaleCapped(fontScale) }

    // Snap to pages with the same short tween used for programmatic page changes.
    val flingBehavior = PagerDefaults.flingBehavior(
        state = pagerState,
        snapAnimationSpec = tween(PAGE_SCROLL_DURATION_MILLIS, easing = CalendarPageEasing),
    )

    // Stable handlers so the memoized header doesn't recompose on unrelated pager ticks.
    val onPrev = remember(scope, pagerState) { { scrollToPrevious(scope, pagerState) } }
    // pageCount is a key because scrollToNext takes it as the upper bound of the forward step.
    val onNext = remember(scope, pagerState, pageCount) { { scrollToNext(scope, pagerState, pageCount) } }
    // Keyed on selectedPage so the toggle realigns the pager to the current selection, not the one
    // captured on first composition. It toggles expansion in both directions.
    val onToday = remember(pagerState, selectedPage) { { returnToSelected(pagerState, selectedPage, expandedState) } }

    // widthIn caps the width before insideMargin is applied, so the margin sits inside the maximum
    // width.
    Column(
        modifier = modifier
            .widthIn(max = CalendarPickerDefaults.MaxWidth)
            .padding(insideMargin),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // canGoBack and canGoForward come from headerPageIndex, so the chevrons hide on the first
        // and last pages; with 3 pages, page 2 hides the forward chevron.
        CalendarPickerHeader(
            label = monthYearLabel(
                displayedMonth / 12,
                displayedMonth % 12 + 1,
            ),
            expanded = isExpanded,
            canGoBack = headerPageIndex > 0,
            canGoForward = headerPageIndex < pageCount - 1,
            onBack = onPrev,
            onForward = onNext,
            onToggleExpanded = onToday,
            colors = colors,
            textStyle = headerTextStyle,
        )

        // Cross-fade between the collapsed and expanded content; when expanding,
        // both fades start after a short delay.
        AnimatedContent(
            targetState = isExpanded,
            transitionSpec = {
                val expanding = targetState
                val delay = if (expanding) EXPAND_SWAP_DELAY_MILLIS else 0
                fadeIn(
                    animationSpec = tween(durationMillis = FADE_IN_DURATION_MILLIS, delayMillis = delay, easing = LinearEasing),
                ) togetherWith fadeOut(
                    animationSpec = tween(durationMillis = FADE_OUT_DURATION_MILLIS, delayMillis = delay, easing = CalendarFadeOutEasing),
                )
            },
            contentAlignment = Alignment.Center,
        ) { expanded ->
            calendarPickerContent(
                pagerState = pagerState,
                flingBehavior = flingBehavior,
                selected = selected,
                minEpoch = minEpoch,
                maxEpoch = maxEpoch,
                currentOnValueChange = currentOnValueChange,
                firstMonthIndex = monthIndex(minDate.year, minDate.month),
                today = today,
                firstDayOfWeek = firstDayOfWeek,
                weekdayLabel = weekdayLabel,
                dayLabel = dayLabel,
                colors = colors,
                weekdayStyle = weekdayTextStyle,
                dayStyle = dayTextStyle,
                onDaySelected = onDaySelected,
                dateDescription = dateDescription,
                showWheel = expanded,
            )
        }
    }
}

@Composable
private fun calendarPagerContent(
    pagerState: PagerState,
    flingBehavior: TargetedFlingBehavior,
    selected: DateValue,
    minEpoch: Long,
    maxEpoch: Long,
    currentOnValueChange: (DateValue) -> Unit,
    firstMonthIndex: Int,
    today: DateValue,
    firstDayOfWeek: Int,
    weekdayLabel: (Int) -> String,
    dayLabel: (Int) -> String,
    colors: CalendarPickerColors,
    weekdayTextStyle: TextStyle,
    dayTextStyle: TextStyle,
    onDaySelected: (DateValue) -> Unit,
    dateDescription: (Any?) -> String,
) {
    HorizontalPager(
        state = pagerState,
        flingBehavior = flingBehavior,
        contentPadding = PaddingValues(horizontal = CalendarPickerDefaults.PagerHorizontalPadding),
        pageSpacing = CalendarPickerDefaults.PagerHorizontalPadding,
        beyondViewportPageCount = 1,
        pageNestedScrollConnection = PagerDefaults.pageNestedScrollConnection(
            state = pagerState,
            orientation = Orientation.Horizontal,
        ),
        modifier = Modifier.fillMaxWidth(),
    ) { page ->
        val pageMonth = firstMonthIndex + page
        CalendarMonth(
            year = pageMonth / 12,
            month = pageMonth % 12 + 1,
            selected = selected,
            minEpoch = minEpoch,
            maxEpoch = maxEpoch,
            today = today,
            firstDayOfWeek = firstDayOfWeek,
            weekdayLabel = weekdayLabel,
            dayLabel = dayLabel,
            colors = colors,
            weekdayTextStyle = weekdayTextStyle,
            dayTextStyle = dayTextStyle,
            onDaySelected = onDaySelected,
        )
    }
}

/**
 * These two helpers are called only from returnToSelected, which runs in a click handler outside
 * composition.
 */
private fun calendarPickerExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setCalendarPickerExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun calendarPickerOnValueChange(currentOnValueChange: State<(DateValue) -> Unit>): (DateValue) -> Unit =
    currentOnValueChange.value

private fun calendarPickerMinEpoch(currentMinEpoch: State<Long>): Long = currentMinEpoch.value

private fun calendarPickerMaxEpoch(currentMaxEpoch: State<Long>): Long = currentMaxEpoch.value

private fun calendarPickerPagerDragged(pagerDragged: State<Boolean>): Boolean = pagerDragged.value

// Scrolls the month pager one page back.
private fun scrollToPrevious(
    scope: CoroutineScope,
    pagerState: PagerState
) {
    // Launched in the composition's coroutine scope because the pager scroll suspends and the
    // click handler cannot; each click starts its own coroutine.
    scope.launch {
        scrollToPreviousPage(pagerState)
    }
}

// Scrolls the month pager one page forward, staying within the page count.
private fun scrollToNext(
    scope: CoroutineScope,
    pagerState: PagerState,
    pageCount: Int
) {
    // Same pattern as scrollToPrevious; pageCount is passed through as the upper bound of the
    // forward step.
    scope.launch {
        scrollToNextPage(pagerState, pageCount)
    }
}

/**
 * Runs when the header label or arrow is tapped. requestScrollToPage jumps without animation, so
 * the month grid comes back already on the selected page, even if the wheel changed the selection
 * while the pager stayed where it was. When expanding, the pager is left untouched.
 */
private fun returnToSelected(
    pagerState: PagerState,
    selectedPage: Int,
    expanded: MutableState<Boolean>
) {
    // Collapsing realigns the pager to the selected month.
    if (calendarPickerExpanded(expanded)) pagerState.requestScrollToPage(selectedPage)
    // Flips the flag; the new value drives the AnimatedContent swap and the header's fade.
    setCalendarPickerExpanded(expanded, !calendarPickerExpanded(expanded))
}

/**
 * Body of the AnimatedContent: showWheel chooses between the wheel DatePicker and the month pager.
 * Both views show the same selection. The pager uses the pagerState owned by CalendarPicker, so it
 * returns on whatever page that state holds.
 */
@Composable
private fun AnimatedContentScope.calendarPickerContent(
    pagerState: PagerState,
    flingBehavior: TargetedFlingBehavior,
    selected: DateValue,
    minEpoch: Long,
    maxEpoch: Long,
    currentOnValueChange: (DateValue) -> Unit,
    firstMonthIndex: Int,
    today: DateValue,
    firstDayOfWeek: Int,
    weekdayLabel: (Int) -> String,
    dayLabel: (Int) -> String,
    colors: CalendarPickerColors,
    weekdayStyle: TextStyle,
    dayStyle: TextStyle,
    onDaySelected: (DateValue) -> Unit,
    dateDescription: (DateValue) -> String,
    showWheel: Boolean
) {
    if (showWheel) {
        // Year view: a wheel picker of dates, at the month height.
        Box(
            modifier = Modifier.fillMaxWidth().height(CalendarPickerDefaults.MonthHeight),
            contentAlignment = Alignment.Center,
        ) {
            // The wheel's onValueChange is the caller's callback itself, not onDaySelected, so
            // this view relies on the minDate and maxDate passed here, which are rebuilt from the
            // epoch bounds.
            DatePicker(
                value = selected,
                onValueChange = currentOnValueChange,
                modifier = Modifier.offset(0.dp, CalendarPickerDefaults.YearViewOffset),
                minDate = epochDayToCivil(minEpoch),
                maxDate = epochDayToCivil(maxEpoch),
            )
        }
    } else {
        // Month view: one pager page per month.
        val pipePagerModifier = Modifier.fillMaxWidth()
        // Remembered so the key lambda keeps the same identity across recompositions. Keying by
        // page index ties each page's remembered state, such as CalendarMonth's selection
        // animation, to its month.
        val pipePagerKey = remember { { page: Int -> page } }
        HorizontalPager(
            state = pagerState,
            modifier = pipePagerModifier,
            flingBehavior = flingBehavior,
            key = pipePagerKey,
        ) { page ->
            val index = firstMonthIndex + page
            // CalendarMonth draws the grid and handles taps. CalendarMonthSemantics sits above it
            // in the same Box with the same horizontal padding and weekday offset. Its Spacers
            // carry only semantics, so touches still reach the Canvas beneath.
            Box(contentAlignment = Alignment.TopStart) {
                CalendarMonth(
                    year = index / 12,
                    month = index % 12 + 1,
                    selected = selected,
                    today = today,
                    minEpoch = minEpoch,
                    maxEpoch = maxEpoch,
                    firstDayOfWeek = firstDayOfWeek,
                    weekdayLabel = weekdayLabel,
                    dayLabel = dayLabel,
                    colors = colors,
                    weekdayTextStyle = weekdayStyle,
                    dayTextStyle = dayStyle,
                    onDaySelected = onDaySelected,
                )
                // Accessibility semantics for the month's days.
                CalendarMonthSemantics(
                    year = index / 12,
                    month = index % 12 + 1,
                    selectedDate = selected,
                    minEpoch = minEpoch,
                    maxEpoch = maxEpoch,
                    firstDayOfWeek = firstDayOfWeek,
                    dateDescription = dateDescription,
                    onDaySelected = onDaySelected,
                )
            }
        }
    }
}

/**
 * Header row with three parts: back chevron, tappable label with expand arrow, and forward
 * chevron. SpaceBetween pins the chevrons to the edges, and because a hidden chevron keeps its
 * size at alpha 0, the label does not shift as chevrons appear or disappear. One press indication
 * is shared by all three buttons and is rebuilt only when the theme's press colour changes.
 */
@Composable
private fun CalendarPickerHeader(
    label: String,
    expanded: Boolean,
    canGoBack: Boolean,
    canGoForward: Boolean,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onToggleExpanded: () -> Unit,
    colors: CalendarPickerColors,
    textStyle: TextStyle,
) {
    val pressColor = COUITheme.colorScheme.pressBackground
    val buttonPress = remember(pressColor) {
        CircularPressIndication(radius = CalendarButtonPressRadius, color = pressColor)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(CalendarPickerDefaults.HeaderHeight)
            .padding(horizontal = CalendarPickerDefaults.HeaderPaddingHorizontal),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Targets 0 while expanded, so both chevrons fade out while the wheel is shown. The spec
        // is chosen by direction: hiding uses the shorter fade-out and showing uses the longer
        // fade-in.
        val buttonsAlpha by animateFloatAsState(
            targetValue = if (expanded) 0f else 1f,
            animationSpec = if (expanded) {
                tween(
                    durationMillis = FADE_OUT_DURATION_MILLIS,
                    easing = CalendarFadeOutEasing,
                )
            } else {
                tween(
                    durationMillis = FADE_IN_DURATION_MILLIS,
                    easing = CalendarPageEasing,
                )
            },
        )
        // enabled = !expanded stops clicks on chevrons that are fading or faded out. fade is
        // passed as a lambda so the animated value is read in the graphics layer rather than here.
        CalendarChevronButton(
            forward = false,
            visible = canGoBack,
            enabled = !expanded,
            fade = { buttonsAlpha },
            color = colors.headerColor,
            pressIndication = buttonPress,
            onClick = onBack,
        )
        // The whole label row toggles expansion without a ripple of its own; clickable merges the
        // Text into a single button node for accessibility.
        Row(
            modifier = Modifier.clickable(
                interactionSource = null,
                indication = null,
                role = Role.Button,
                onClick = onToggleExpanded,
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = if (expanded) colors.expandedHeaderColor else colors.headerColor,
                maxLines = 2,
                style = textStyle,
            )
            // The arrow has its own clickable carrying the circular press feedback, so only the
            // arrow shows a press. It is hidden from accessibility so screen readers see only the
            // row's button.
            Canvas(
                modifier = Modifier
                    .semantics { hideFromAccessibility() }
                    .clickable(interactionSource = null, indication = buttonPress, onClick = onToggleExpanded)
                    .size(CalendarPickerDefaults.ArrowSize),
            ) {
                // Flip the arrow vertically while expanded; the path is laid out in a 16x16 box.
                val scaleY = if (expanded) -1f else 1f
                // The outer flip pivots on the centre so the arrow stays in place. The inner scale
                // pivots on the origin so it stretches the path over the canvas; a 24 px canvas
                // scales it by 1.5.
                withTransform({ scale(scaleX = 1f, scaleY = scaleY, pivot = center) }) {
                    withTransform({
                        scale(scaleX = size.width / 16f, scaleY = size.height / 16f, pivot = Offset.Zero)
                    }) {
                        drawPath(path = ArrowPath, color = if (expanded) colors.expandedArrowColor else colors.arrowColor)
                    }
                }
            }
        }
        CalendarChevronButton(
            forward = true,
            visible = canGoForward,
            enabled = !expanded,
            fade = { buttonsAlpha },
            color = colors.headerColor,
            pressIndication = buttonPress,
            onClick = onForward,
        )
    }
}

// Chevron button that steps the calendar forward or back.
// It draws the chevron, applies the fade and press feedback, and mirrors the glyph for right-to-left layouts.
@Composable
private fun CalendarChevronButton(
    forward: Boolean,
    visible: Boolean,
    enabled: Boolean,
    fade: () -> Float,
    color: Color,
    pressIndication: Indication,
    onClick: () -> Unit,
) {
    // Back in LTR and forward in RTL draw the path unchanged; the other two cases mirror it. For
    // example, forward in LTR gives true != false, which is true.
    val mirror = forward != (LocalLayoutDirection.current == LayoutDirection.Rtl)
    // 透明度在 graphicsLayer lambda 中读取：只在绘制阶段取值，不触发该按钮的重组。
    val fadeLayer: GraphicsLayerScope.() -> Unit = remember(visible, fade) {
        { alpha = if (visible) fade() else 0f }
    }
    // Keyed on forward only, because the description depends on nothing else.
    val labelSemantics: SemanticsPropertyReceiver.() -> Unit = remember(forward) {
        {
            contentDescription = if (forward) {
                "Next month"
            } else {
                "Previous month"
            }
        }
    }
    // graphicsLayer comes first, so the fade also hides the press indication that clickable draws.
    // padding comes after clickable, which widens the touch area around the ChevronSize glyph.
    Box(
        modifier = Modifier
            .graphicsLayer(fadeLayer)
            .clickable(
                interactionSource = null,
                indication = pressIndication,
                enabled = visible && enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(properties = labelSemantics)
            .padding(CalendarPickerDefaults.ChevronPadding)
            .size(CalendarPickerDefaults.ChevronSize),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.matchParentSize()) {
            withTransform({
                scale(scaleX = if (mirror) -1f else 1f, scaleY = 1f, pivot = center)
            }) {
                // The chevron path is laid out in a 24x24 viewport.
                withTransform({
                    scale(
                        scaleX = size.width / 24f,
                        scaleY = size.height / 24f,
                        pivot = Offset.Zero,
                    )
                }) {
                    // The stroke width is in path units because it is applied inside the scale
                    // transform, so the line thickens as the button grows.
                    drawPath(
                        path = ChevronPath,
                        color = color,
                        style = Stroke(width = 1.4f, cap = StrokeCap.Round),
                    )
                }
            }
        }
    }
}

/**
 * Draws one month grid on a Canvas and turns taps into dates. Cells run row by row from the first
 * weekday with index = lead + day - 1: with lead 3, day 1 sits at index 3 (row 0, column 3) and
 * day 10 at index 12 (row 1, column 5). Selection animation state lives in holder and two
 * Animatables that outlive recompositions of this page.
 */
@Composable
private fun CalendarMonth(
    year: Int,
    month: Int,
    selected: DateValue,
    today: DateValue?,
    minEpoch: Long,
    maxEpoch: Long,
    firstDayOfWeek: Int,
    weekdayLabel: (isoDow: Int) -> String,
    dayLabel: (day: Int) -> String,
    colors: CalendarPickerColors,
    weekdayTextStyle: TextStyle,
    dayTextStyle: TextStyle,
    onDaySelected: (DateValue) -> Unit,
) {
    val dim = daysInMonth(year, month)
    // Blank cells before day 1, as a column count from firstDayOfWeek. mod keeps it in 0..6 when
    // the weekday precedes the week start. dayOfWeek is ISO (Monday = 1); % 7 + 1 turns it into
    // the picker's numbering (Sunday = 1): day 1 on a Tuesday (3) with a week starting on Saturday
    // (7) gives (3 - 7).mod(7) = 3.
    val lead = (dayOfWeek(year, month, 1) % 7 + 1 - firstDayOfWeek).mod(7) // 0 = 首列
    // Five rows hold 35 cells. Lead 6 with 31 days needs 37 cells, so six rows; lead 0 with 28
    // days fills only four rows but still uses five.
    val sixRows = lead + dim > 35
    // Non-null only when the selection falls in this page's month, so every other page draws no
    // pill.
    val selectedDay = if (selected.year == year && selected.month == month) selected.day else null
    val todayDay =
        if (today != null && today.year == year && today.month == month) today.day else null
    // Epoch day of day 1. Adding cellIndex - lead turns any grid cell into a date, including blank
    // cells, which land in the previous or next month.
    val firstEpoch = civilToEpochDay(year, month, 1)
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Selected-cell animation: a freshly chosen day's pill appears (0 -> 1),
    // while the previously selected day's pill fades out (1 -> 0) at the
    // same time.
    val appear = remember { Animatable(1f) }
    val prevFade = remember { Animatable(0f) }
    // Remembers the last selected day across recompositions so the effect can tell which day lost
    // the selection.
    val holder = remember { SelectionHolder(selectedDay) }
    // Runs on first composition too; previous then equals selectedDay, so nothing animates. When
    // the selection leaves this month, selectedDay is null: holder.day is cleared but no animation
    // runs, so the old pill vanishes at once.
    LaunchedEffect(selectedDay) {
        val previous = holder.day
        holder.day = selectedDay
        if (previous != selectedDay && selectedDay != null) {
            holder.fadingDay = previous
            // Both animations are children of the effect, so a newer selection restarts the effect
            // and cancels them before the snaps run again.
            launch {
                appear.snapTo(0f)
                appear.animateTo(1f)
            }
            if (previous != null) {
                launch {
                    prevFade.snapTo(1f)
                    prevFade.animateTo(0f)
                }
            }
        }
    }

    // Transient press-down feedback: set while a finger is actually down on
    // a day's cell (via detectTapGestures' onPress), cleared on release.
    val pressedCell = remember { mutableStateOf<Int?>(null) }
    // The tap handler outlives recompositions, so it reads the latest callback.
    val currentOnDaySelected by rememberUpdatedState(onDaySelected)
    // cacheSize 48 leaves room for every label a page measures per draw: at most 31 day labels
    // plus 7 weekday labels.
    val textMeasurer = rememberTextMeasurer(cacheSize = 48)

    Canvas(
        Modifier
            .fillMaxWidth()
            .height(CalendarPickerDefaults.MonthHeight)
            .padding(horizontal = CalendarPickerDefaults.MonthPaddingHorizontal)
            .pointerInput(year, month, lead, sixRows, isRtl) {
                // Maps a pointer position to a logical cell index, or returns null for the weekday
                // header and anything outside the grid. Coordinates are relative to the padded
                // canvas. For example, a width of 350 px gives cw = 50, and x = 120 gives rawCol
                // 2, which becomes column 4 in RTL.
                fun cellAt(offset: Offset): Int? {
                    val cw = size.width / 7f
                    val headerPx = CalendarPickerDefaults.WeekdayHeight.toPx()
                    if (offset.x < 0f || offset.x >= 7 * cw ||
                        offset.y < headerPx || offset.y >= size.height
                    ) return null
                    val rowHeight = rowHeightPx(sixRows)
                    val rawCol = (offset.x / cw).toInt().coerceIn(0, 6)
                    // LTR: column 0 is on the left. RTL mirrors it: the last
                    // logical column is over on the left.
                    val col = if (isRtl) 6 - rawCol else rawCol
                    val row = ((offset.y - headerPx) / rowHeight).toInt()
                    // A y below the last used row is still inside the canvas when the rows do not
                    // fill it, so it is rejected here.
                    if (row >= if (sixRows) 6 else 5) return null
                    // The index can still point at a blank cell before day 1 or after the last
                    // day; onTap turns such a cell into a date of the neighbouring month.
                    return row * 7 + col
                }
                // onPress records the cell while the finger is down and clears it afterwards,
                // because tryAwaitRelease returns on both release and cancel. onTap fires only on
                // a completed tap and passes the date to the picker's range filter, so
                // out-of-range dates never reach onValueChange.
                detectTapGestures(
                    onPress = { pos ->
                        pressedCell.value = cellAt(pos)
                        tryAwaitRelease()
                        pressedCell.value = null
                    },
                    onTap = { pos ->
                        cellAt(pos)?.let { cellIndex ->
                            currentOnDaySelected(epochDayToCivil(firstEpoch + (cellIndex - lead)))
                        }
                    },
                )
            },
    ) {
        // Same row geometry as cellAt, so the drawn cells and the tap targets coincide.
        val rowHeight = rowHeightPx(sixRows)
        val totalRows = if (sixRows) 6 else 5
        val cellWidth = size.width / 7f
        val headerPx = CalendarPickerDefaults.WeekdayHeight.toPx()

        // 1) Weekday header, starting at firstDayOfWeek.
        for (col in 0 until 7) {
            // Logical column to weekday (Sunday = 1). With firstDayOfWeek 7, column 0 is 7 and column 1 is
            // 1.
            val iso = ((firstDayOfWeek - 1 + col) % 7) + 1
            // alignCellRight is set only for the last column, the one touching the trailing edge.
            drawMeasuredLabel(
                textMeasurer = textMeasurer,
                label = weekdayLabel(iso),
                style = weekdayTextStyle,
                color = colors.weekdayColor,
                cellCenter = Offset(cellWidth * col + cellWidth / 2f, headerPx / 2f),
                isRtl = isRtl,
                alignCellRight = col == 6,
            )
        }

        // 2) Days
        val cellRadius = 18.dp.toPx()
        // Every circle in a cell uses this 36 dp diameter centred on the cell: the selection pill,
        // the fading pill, the press highlight and the today ring.
        val diameter = cellRadius * 2f

        // appear, prevFade and pressedCell are read inside the draw block, so each animation frame
        // or press redraws the Canvas without recomposing the page.
        drawDayCells(
            textMeasurer = textMeasurer,
            rowHeightPx = rowHeight, totalRows = totalRows, cellWidth = cellWidth,
            headerPx = headerPx, cellRadius = cellRadius, diameter = diameter,
            lead = lead, dim = dim, firstEpoch = firstEpoch,
            minEpoch = minEpoch, maxEpoch = maxEpoch, selectedDay = selectedDay,
            isRtl = isRtl, holder = holder, appear = appear.value, prevFade = prevFade.value,
            todayDay = todayDay, colors = colors, dayLabel = dayLabel,
            dayTextStyle = dayTextStyle, isPressed = pressedCell.value,
        )
    }
}

// Lays out one month's day cells in rows and gives each cell its accessibility description,
// selection state and click or disabled behaviour.
@Composable
private fun CalendarMonthSemantics(
    year: Int,
    month: Int,
    selectedDate: DateValue,
    minEpoch: Long,
    maxEpoch: Long,
    firstDayOfWeek: Int,
    dateDescription: (DateValue) -> String,
    onDaySelected: (DateValue) -> Unit
) {
    val daysCount = daysInMonth(year, month)
    // Converted to the picker's numbering (Sunday = 1) the same way CalendarMonth does it, so both
    // compute the same leading cell count.
    val firstDayOfWeekIndex = dayOfWeek(year, month, 1) % 7 + 1
    // Number of cells in the first row that come before day 1, relative to the configured first weekday.
    val monday = (firstDayOfWeekIndex - firstDayOfWeek).mod(7)
    val leadingEmptyCells = monday
    // Same five-or-six-row rule as the drawn grid.
    val isSixRows = (leadingEmptyCells + daysCount) > 35
    val startEpoch = civilToEpochDay(year, month, 1)
    // Receives CalendarPicker's selected date, which was rebuilt from a clamped epoch day.
    val selectedEpoch = civilToEpochDay(selectedDate.year, selectedDate.month, selectedDate.day)

    // Rows of a five-row month get extra height, so five rows spread over more of the page than
    // six.
    val rowHeight = CalendarPickerDefaults.DayHeight + if (isSixRows) 0.dp else CalendarPickerDefaults.FiveRowExtraHeight
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CalendarPickerDefaults.MonthPaddingHorizontal)
            .padding(top = CalendarPickerDefaults.WeekdayHeight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val rows = if (isSixRows) 6 else 5
        repeat(rows) { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rowHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                repeat(7) { col ->
                    // Cells before and after the month map to days of the neighbouring months.
                    val epochDay = startEpoch + row * 7 + col - leadingEmptyCells
                    // Neighbour-month cells inside the range stay clickable through accessibility,
                    // matching what a tap on that cell of the Canvas does.
                    val isSelectable = minEpoch <= epochDay && epochDay <= maxEpoch
                    // Keyed on every captured value, so the lambda is rebuilt when a cell's date,
                    // selection, enabled state or callbacks change.
                    val daySemantics = remember<SemanticsPropertyReceiver.() -> Unit>(
                        epochDay, dateDescription, selectedEpoch, isSelectable, onDaySelected
                    ) {
                        {
                            val date = epochDayToCivil(epochDay)
                            contentDescription = dateDescription(date)
                            this.selected = epochDay == selectedEpoch
                            this.role = Role.Button
                            if (isSelectable) {
                                // Returns true to report the action as handled; the date still
                                // passes through onDaySelected's range check.
                                onClick(action = { onDaySelected(date); true })
                            } else {
                                disabled()
                            }
                        }
                    }

                    // weight(1f) splits each row into seven equal columns, matching the size.width
                    // / 7 used by the drawn grid.
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .semantics(properties = daySemantics)
                    )
                }
            }
        }
    }
}

/**
 * Draws [label] centred on [cellCenter], given in logical (left-to-right) columns and mirrored for
 * RTL. With [alignCellRight] the label is kept inside the grid's trailing edge when it is wider
 * than its cell.
 */
private fun DrawScope.drawMeasuredLabel(
    textMeasurer: TextMeasurer,
    label: String,
    style: TextStyle,
    color: Color,
    cellCenter: Offset,
    isRtl: Boolean,
    alignCellRight: Boolean,
) {
    // softWrap false and a single line stop a long weekday label from wrapping into the day rows;
    // its width is handled by the clamp below.
    val layout = textMeasurer.measure(text = label, style = style, softWrap = false, maxLines = 1)
    val centerX = if (isRtl) size.width - cellCenter.x else cellCenter.x
    var left = centerX - layout.size.width / 2f
    if (alignCellRight) {
        // Example: canvas width 336 and a 60 px label in column 6 centred at 312 give left 282,
        // which the LTR branch pulls back to 276 so the label ends at the edge. In RTL column 6 is
        // drawn on the left, so the clamp is against 0 instead.
        left = if (isRtl) left.coerceAtLeast(0f) else left.coerceAtMost(size.width - layout.size.width)
    }
    drawText(
        textLayoutResult = layout,
        color = color,
        topLeft = Offset(left, cellCenter.y - layout.size.height / 2f),
    )
}

/**
 * Draws the days of one month: the pressed, selected and fading selection circles, the ring
 * around today and the day labels. Days outside minEpoch..maxEpoch are drawn disabled.
 */
private fun DrawScope.drawDayCells(
    textMeasurer: TextMeasurer,
    rowHeightPx: Float,
    totalRows: Int,
    cellWidth: Float,
    headerPx: Float,
    cellRadius: Float,
    diameter: Float,
    lead: Int,
    dim: Int,
    firstEpoch: Long,
    minEpoch: Long,
    maxEpoch: Long,
    selectedDay: Int?,
    isRtl: Boolean,
    holder: SelectionHolder,
    appear: Float,
    prevFade: Float,
    todayDay: Int?,
    colors: CalendarPickerColors,
    dayLabel: (Int) -> String,
    dayTextStyle: TextStyle,
    isPressed: Int?,
) {
    // Converted once, outside the loop, since every today ring uses the same width.
    val todayStroke = CalendarPickerDefaults.TodayStrokeWidth.toPx()
    for (day in 1..dim) {
        // Only real days are drawn, so blank cells before day 1 and after the last day stay empty.
        val cellIndex = lead + day - 1
        val row = cellIndex / 7
        // Guard that stops drawing if a day would fall below the last of totalRows.
        if (row >= totalRows) break
        val col = cellIndex % 7
        val logicalX = cellWidth * col + cellWidth / 2f
        // x is mirrored for RTL the same way drawMeasuredLabel mirrors the weekday labels, so each
        // day stays under its weekday.
        val center = Offset(
            if (isRtl) size.width - logicalX else logicalX,
            headerPx + rowHeightPx * row + rowHeightPx / 2f,
        )
        val circleTopLeft = Offset(center.x - diameter / 2f, center.y - diameter / 2f)
        // Uses the epoch day of this date, so only the date itself, not its month, decides the
        // disabled look.
        val enabled = firstEpoch + day - 1 in minEpoch..maxEpoch
        val selected = day == selectedDay
        // Presses on disabled days get no highlight, although onPress still recorded the cell.
        val pressed = enabled && isPressed == cellIndex

        // A selected day gets only the pill: no press circle and no today ring. appear scales its
        // alpha during the selection animation.
        if (selected) {
            drawOval(
                color = colors.selectedColor,
                topLeft = circleTopLeft,
                size = Size(diameter, diameter),
                alpha = appear * if (pressed) SELECTED_PRESSED_ALPHA else 1f,
            )
        } else {
            // prevFade > 0 limits the fading pill to the length of its animation; once prevFade
            // reaches 0, holder.fadingDay can stay set without drawing anything.
            if (day == holder.fadingDay && prevFade > 0f) {
                drawOval(color = colors.selectedColor, topLeft = circleTopLeft, size = Size(diameter, diameter), alpha = prevFade)
            }
            if (pressed) {
                drawCircle(color = colors.pressedColor, radius = cellRadius, center = center)
            }
            // The ring's radius is reduced by half the stroke width so its outer edge matches the
            // pill's diameter.
            if (day == todayDay) {
                drawCircle(
                    color = colors.todayColor,
                    radius = diameter / 2f - todayStroke / 2f,
                    center = center,
                    style = Stroke(width = todayStroke),
                )
            }
        }

        // Order matters: a selected day keeps the on-selected colour even when it is disabled or
        // today, and a disabled today uses the disabled colour.
        val textColor = when {
            selected -> colors.onSelectedColor
            !enabled -> colors.disabledDayColor
            day == todayDay -> colors.todayColor
            else -> colors.dayColor
        }
        // Measured on every draw; the page's TextMeasurer cache lets repeated labels reuse their
        // layouts.
        val layout = textMeasurer.measure(text = dayLabel(day), style = dayTextStyle, softWrap = false, maxLines = 1)
        drawText(
            textLayoutResult = layout,
            color = textColor,
            topLeft = Offset(center.x - layout.size.width / 2f, center.y - layout.size.height / 2f),
        )
    }
}
