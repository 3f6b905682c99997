package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import io.github.dortalor.coui.kmp.theme.COUITheme

/** Smooth page deceleration used while paging through months. */
private val CalendarPageEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

/** Ease-in-out curve for the collapse/expand fade-out. */
private val CalendarFadeOutEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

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
    val minEpoch = civilToEpochDay(minDate.year, minDate.month, minDate.day)
    val maxEpoch = civilToEpochDay(maxDate.year, maxDate.month, maxDate.day)
    // Both checks throw IllegalArgumentException during composition, so callers must pass valid
    // bounds and a weekday start in 1..7.
    require(minEpoch <= maxEpoch) { "maxDate must be >= minDate" }
    require(firstDayOfWeek in 1..7) { "firstDayOfWeek must be in 1..7 (1 = Sunday)" }

    // Resolve the externally provided selection and clamp it into the allowed range.
    val safeMonth = value.month.coerceIn(1, 12)
    // The day is clamped to the month's length before conversion, so a day of 31 in a 30-day month
    // becomes 30. The resulting epoch is then clamped into minEpoch..maxEpoch.
    val selectedEpoch = civilToEpochDay(value.year, safeMonth, value.day.coerceIn(1, daysInMonth(value.year, safeMonth)))
        .coerceIn(minEpoch, maxEpoch)
    // Keyed on the epoch, so the DateValue is rebuilt only when the clamped selection actually
    // changes.
    val selected = remember(selectedEpoch) { epochDayToCivil(selectedEpoch) }
    // The clamped selection can never fall outside the range, so this page is always in
    // 0..pageCount-1. The coerceIn only matters if monthIndex differs from the epoch bounds.
    val selectedPage = (monthIndex(selected.year, selected.month) - monthIndex(minDate.year, minDate.month))
        .coerceIn(0, monthIndex(maxDate.year, maxDate.month) - monthIndex(minDate.year, minDate.month))

    // One page per calendar month, inclusive at both ends. For example, January to March of the
    // same year gives 3 pages.
    val pageCount = monthIndex(maxDate.year, maxDate.month) - monthIndex(minDate.year, minDate.month) + 1
    val pagerState = rememberPagerState(initialPage = selectedPage) { pageCount }
    val scope = rememberCoroutineScope()
    val expandedState = remember { mutableStateOf(false) }
    val isExpanded by expandedState

    // Keep the pager synced with external value changes (skipped while expanded).
    LaunchedEffect(selectedPage, isExpanded) {
        // The page check avoids restarting an animation that is already at the target. isExpanded
        // is a key, so collapsing re-runs this effect and scrolls back to the selection.
        if (!isExpanded && pagerState.currentPage != selectedPage) {
            pagerState.animateScrollToPage(
                selectedPage,
                pageOffsetFraction = 0f,
                animationSpec = tween(300, easing = CalendarPageEasing),
            )
        }
    }

    // Read the latest callback and bounds from inside stable handlers so they don't churn.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentMinEpoch by rememberUpdatedState(minEpoch)
    val currentMaxEpoch by rememberUpdatedState(maxEpoch)
    // This lambda is remembered with no keys and is never recreated. It reads the bounds and
    // callback through updated state so that changed limits still apply. Dates outside the range
    // are dropped without calling onValueChange.
    val onDaySelected = remember {
        { date: DateValue ->
            val epoch = civilToEpochDay(date.year, date.month, date.day)
            if (epoch in currentMinEpoch..currentMaxEpoch) currentOnValueChange(date)
        }
    }

    // Use the settled page while dragging so the header doesn't flicker through
    // intermediate pages.
    val isDragged by pagerState.interactionSource.collectIsDraggedAsState()
    // targetPage is used when not dragging, so the header moves to the destination month as soon
    // as a button-driven scroll starts.
    val headerPageIndex = if (isDragged) pagerState.settledPage else pagerState.targetPage
    // While expanded, the header follows the selected date, not the pager position.
    val displayedMonth = if (isExpanded) {
        monthIndex(selected.year, selected.month)
    } else {
        monthIndex(minDate.year, minDate.month) + headerPageIndex
    }
    val dateDescription = rememberDateFormatter(PickerDateFormat.FullDate)

    // Cap large system font scales so the calendar grid keeps its layout.
    val fontScale = LocalDensity.current.fontScale
    // Keyed on both the style and the scale, so the capped style is recomputed if either changes.
    val headerTextStyle = remember(headerTextStyle, fontScale) { headerTextStyle.calendarFontScaleCapped(fontScale) }
    val weekdayTextStyle = remember(weekdayTextStyle, fontScale) { weekdayTextStyle.calendarFontScaleCapped(fontScale) }
    val dayTextStyle = remember(dayTextStyle, fontScale) { dayTextStyle.calendarFontScaleCapped(fontScale) }

    // Snap to pages with the same short tween used for programmatic page changes.
    val flingBehavior = PagerDefaults.flingBehavior(
        state = pagerState,
        snapAnimationSpec = tween(300, easing = CalendarPageEasing),
    )

    // Stable handlers so the memoized header doesn't recompose on unrelated pager ticks.
    val onPrev = remember(scope, pagerState) { { scrollToPrevious(scope, pagerState) } }
    // pageCount is a key because the next-page bound depends on it. Without it, a stale limit
    // would be kept after the range changes.
    val onNext = remember(scope, pagerState, pageCount) { { scrollToNext(scope, pagerState, pageCount) } }
    // Keyed on selectedPage so this action targets the current selection. The MutableState itself
    // is passed so the handler can write the expanded flag.
    val onToday = remember(pagerState, selectedPage) { { returnToSelected(pagerState, selectedPage, expandedState) } }

    Column(
        modifier = modifier
            .widthIn(max = CalendarPickerDefaults.MaxWidth)
            .padding(insideMargin),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CalendarPickerHeader(
            monthTitle = monthYearLabel(
                displayedMonth / 12,
                displayedMonth % 12 + 1,
            ),
            isExpanded = isExpanded,
            canGoPrevious = headerPageIndex > 0,
            canGoNext = headerPageIndex < pageCount - 1,
            onPrevious = onPrev,
            onNext = onNext,
            onToday = onToday,
            colors = colors,
            textStyle = headerTextStyle,
        )

        // Cross-fade between the collapsed and expanded content; when expanding,
        // both fades start after a short delay.
        AnimatedContent(
            targetState = isExpanded,
            transitionSpec = {
                val expanding = targetState
                val delay = if (expanding) 120 else 0
                fadeIn(
                    animationSpec = tween(durationMillis = 280, delayMillis = delay, easing = LinearEasing),
                ) togetherWith fadeOut(
                    animationSpec = tween(durationMillis = 150, delayMillis = delay, easing = CalendarFadeOutEasing),
                )
            },
            contentAlignment = Alignment.Center,
        ) { expanded ->
            calendarPagerContent(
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
                weekdayTextStyle = weekdayTextStyle,
                dayTextStyle = dayTextStyle,
                onDaySelected = onDaySelected,
                dateDescription = dateDescription,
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
    // beyondViewportPageCount = 1 keeps the neighbouring months composed, so they are ready when a
    // swipe begins.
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
        // The page index is offset from the first allowed month, so page 0 is always minDate's
        // month.
        CalendarMonth(
            year = pageMonth / 12,
            month = pageMonth % 12 + 1,
            selected = selected,
            minEpoch = minEpoch,
            maxEpoch = maxEpoch,
            onValueChange = { currentOnValueChange(it) },
            today = today,
            firstDayOfWeek = firstDayOfWeek,
            weekdayLabel = weekdayLabel,
            dayLabel = dayLabel,
            colors = colors,
            weekdayTextStyle = weekdayTextStyle,
            dayTextStyle = dayTextStyle,
            onDaySelected = onDaySelected,
            dateDescription = dateDescription,
        )
    }
}
