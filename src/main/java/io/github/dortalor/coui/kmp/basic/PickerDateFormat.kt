/*
 * Date picker formats, each holding a date-format skeleton pattern.
 */
package io.github.dortalor.coui.kmp.basic

/**
 * 日期格式骨架（skeleton）。
 */
enum class PickerDateFormat(val skeleton: String) {
    MonthYear("yMMMM"),
    WeekdayMonthDay("MMMEd"),
    FullDate("yMMMMEEEEd"),
}
