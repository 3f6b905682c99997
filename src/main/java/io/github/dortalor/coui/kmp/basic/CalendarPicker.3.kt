package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun calendarPickerExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setCalendarPickerExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

/**
 * Reads through State so the latest callback is used, not one captured earlier.
 */
private fun calendarPickerOnValueChange(currentOnValueChange: State<(DateValue) -> Unit>): (DateValue) -> Unit =
    currentOnValueChange.value

private fun calendarPickerMinEpoch(currentMinEpoch: State<Long>): Long = currentMinEpoch.value

private fun calendarPickerMaxEpoch(currentMaxEpoch: State<Long>): Long = currentMaxEpoch.value

private fun calendarPickerPagerDragged(pagerDragged: State<Boolean>): Boolean = pagerDragged.value

// Scrolls the month pager one page back.
private fun launchCalendarPickerScroll1(
    scope: CoroutineScope,
    pagerState: PagerState
) {
    scope.launch {
        pagerState.animateScrollToPage(pagerState.currentPage - 1)
    }
}

// Scrolls the month pager one page forward, staying within the page count.
private fun launchCalendarPickerScroll2(
    scope: CoroutineScope,
    pagerState: PagerState,
    pageCount: Int
) {
    scope.launch {
        // Clamped so the target never passes the last page; with pageCount 12 and currentPage 11
        // it stays at 11.
        pagerState.animateScrollToPage(
            (pagerState.currentPage + 1).coerceAtMost(pageCount - 1)
        )
    }
}

/**
 * A tab click switches between the month pager and the year wheel.
 */
private fun onCalendarPickerTabClick(
    pagerState: PagerState,
    selectedPage: Int,
    expanded: MutableState<Boolean>
) {
    // Collapsing realigns the pager to the selected month.
    if (calendarPickerExpanded(expanded)) pagerState.requestScrollToPage(selectedPage)
    // The toggle comes after the realign check, which has to read the state before it flips.
    setCalendarPickerExpanded(expanded, !calendarPickerExpanded(expanded))
}

@Composable
private fun AnimatedContentScope.calendarPickerContent(
    pagerState: PagerState,
    flingBehavior: TargetedFlingBehavior,
    selected: DateValue,
    minEpoch: Long,
    maxEpoch: Long,
    currentOnValueChange: State<(DateValue) -> Unit>,
    firstMonthIndex: Int,
    today: DateValue,
    firstDayOfWeek: Int,
    weekdayLabel: (Int) -> String,
    dayLabel: (DateValue) -> String,
    colors: CalendarPickerColors,
    weekdayStyle: TextStyle,
    dayStyle: TextStyle,
    onDaySelected: (DateValue) -> Unit,
    dateDescription: (DateValue) -> String,
    showWheel: Boolean
) {
    // showWheel picks the year wheel; otherwise the month pager is shown.
    if (showWheel) {
        // Year view: a wheel picker of dates, at the month height.
        Box(
            modifier = Modifier.fillMaxWidth().height(CalendarPickerDefaults.MonthHeight),
            contentAlignment = Alignment.Center,
        ) {
            DatePicker(
                selected = selected,
                onValueChange = calendarPickerOnValueChange(currentOnValueChange),
                modifier = Modifier.offset(0.dp, CalendarPickerDefaults.YearViewOffset),
                minDate = epochDayToCivil(minEpoch),
                maxDate = epochDayToCivil(maxEpoch),
            )
        }
    } else {
        // Month view: one pager page per month.
        val pipePagerModifier = Modifier.fillMaxWidth()
        // Remembered so the same key lambda survives recomposition; each page is keyed by its own
        // page number.
        val pipePagerKey = remember { { page: Int -> page } }
        HorizontalPager(
            state = pagerState,
            modifier = pipePagerModifier,
            flingBehavior = flingBehavior,
            key = pipePagerKey,
        ) { page ->
            val index = firstMonthIndex + page
            // Each page maps to a month index counted from firstMonthIndex: index / 12 is the year
            // and index % 12 + 1 the 1-based month, so index 24290 gives year 2024, month 3.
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
                    weekdayStyle = weekdayStyle,
                    dayStyle = dayStyle,
                    onDaySelected = onDaySelected,
                )
                // Accessibility semantics for the month's days.
                CalendarMonthSemantics(
                    year = index / 12,
                    month = index % 12 + 1,
                    selected = selected,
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
