/*
 * Holds the colors for a calendar picker's header, arrows, weekdays, days, selection, today and
 * pressed states. The internal constructor limits creation to this module.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CalendarPickerColors internal constructor(
    val headerColor: Color,
    val expandedHeaderColor: Color,
    val arrowColor: Color,
    val expandedArrowColor: Color,
    val weekdayColor: Color,
    val dayColor: Color,
    val disabledDayColor: Color,
    val selectedColor: Color,
    val onSelectedColor: Color,
    val todayColor: Color,
    val pressedColor: Color,
)
