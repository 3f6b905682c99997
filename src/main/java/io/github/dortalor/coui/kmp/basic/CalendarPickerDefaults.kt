/*
 * Supplies the default date range, dimensions, colors and label functions for a calendar picker.
 * The composable helpers wrap their results in remember, so the same lambda or colors object is
 * reused across recompositions until its inputs change. The label helpers turn month, weekday and
 * day numbers into display strings through the remembered platform formatter and symbols.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object CalendarPickerDefaults {
    val MinDate = DateValue(1900, 1, 1)
    val MaxDate = DateValue(2100, 12, 31)
    val FirstDayOfWeek = 1

    val InsideMargin = PaddingValues(vertical = 16.dp)

    val HeaderHeight: Dp = 32.dp
    val HeaderPaddingHorizontal: Dp = 24.dp
    val ChevronSize: Dp = 24.dp
    val ChevronPadding: Dp = 4.dp
    val ArrowSize: Dp = 16.dp
    val MonthPaddingHorizontal: Dp = 16.dp
    /** Together with MonthPaddingHorizontal it lines the day grid up with the header. */
    val PagerHorizontalPadding: Dp = 8.dp
    val WeekdayHeight: Dp = 40.dp
    val DayHeight: Dp = 40.dp
    val FiveRowExtraHeight: Dp = 8.dp
    val MonthHeight: Dp = 280.dp
    val DayCircleDiameter: Dp = 32.dp

    val TodayStrokeWidth: Dp = 1.8.dp
    val YearViewOffset: Dp = (-18).dp
    val MaxWidth: Dp = 724.dp

    /**
     * Remembered without keys, so the date is read once on first composition and stays fixed while
     * this call site remains in the composition.
     */
    @Composable
    fun today(): DateValue = remember { platformToday() }

    @Composable
    fun monthYearLabel(): (Int, Int) -> String {
        val formatter = rememberDateFormatter(PickerDateFormat.MonthYear)
        // Keyed on the formatter, so a new formatter yields a new lambda; the month is formatted
        // through its first day, so (2024, 3) formats DateValue(2024, 3, 1).
        return remember(formatter) { { year: Int, month: Int -> formatter(DateValue(year, month, 1)) } }
    }

    val DayLabel: (Int) -> String = { it.toString() }

    @Composable
    fun weekdayLabel(): (Int) -> String {
        val symbols = rememberPickerSymbols()
        // Day numbers 1 to 7 map to indices 0 to 6, and any value outside that range is clamped,
        // so 0 reads index 0 and 9 reads index 6.
        return remember(symbols) { { dayOfWeek: Int -> symbols.shortestWeekdays[(dayOfWeek - 1).coerceIn(0, 6)] } }
    }

    /**
     * Remembered on all eleven colors, so one CalendarPickerColors instance is kept until any
     * argument changes.
     */
    @Composable
    fun calendarPickerColors(
        headerColor: Color = COUITheme.colorScheme.labelPrimary,
        expandedHeaderColor: Color = COUITheme.colorScheme.primary,
        arrowColor: Color = COUITheme.colorScheme.labelSecondary,
        expandedArrowColor: Color = COUITheme.colorScheme.primary,
        weekdayColor: Color = COUITheme.colorScheme.labelTertiary,
        dayColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledDayColor: Color = COUITheme.colorScheme.disabledNeutral,
        selectedColor: Color = COUITheme.colorScheme.primary,
        onSelectedColor: Color = COUITheme.colorScheme.onPrimary,
        todayColor: Color = COUITheme.colorScheme.primary,
        pressedColor: Color = COUITheme.colorScheme.press,
    ): CalendarPickerColors = remember(
        headerColor,
        expandedHeaderColor,
        arrowColor,
        expandedArrowColor,
        weekdayColor,
        dayColor,
        disabledDayColor,
        selectedColor,
        onSelectedColor,
        todayColor,
        pressedColor,
    ) {
        CalendarPickerColors(
            headerColor,
            expandedHeaderColor,
            arrowColor,
            expandedArrowColor,
            weekdayColor,
            dayColor,
            disabledDayColor,
            selectedColor,
            onSelectedColor,
            todayColor,
            pressedColor,
        )
    }
}
