/*
 * Default range, column size, step intervals and labels for a lunar date picker.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

object LunarDatePickerDefaults {
    /**
     * This range lies inside LunarCalendar's supported solar range.
     */
    val minDate = DateValue(1910, 3, 10)
    val maxDate = DateValue(2099, 12, 31)
    val columnWidth = 76.dp
    val insideMargin = PaddingValues(vertical = 12.dp)
    val yearStepInterval = 100L
    val monthStepInterval = 200L
    val dayStepInterval = 100L
    val yearLabel: (Int) -> String = { it.toString() }
    /**
     * The month must be 1 to 12, because it indexes the list at month - 1; month 4 as a leap month
     * reads 闰四月.
     */
    val monthLabel: (Int, Boolean) -> String = { month, isLeapMonth ->
        val name = LunarMonthNames[month - 1]
        if (isLeapMonth) "闰$name" else name
    }
    val dayLabel: (Int) -> String = { LunarCalendar.dayName(it) }

    private val LunarMonthNames = listOf(
        "正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "冬月", "腊月",
    )
}
