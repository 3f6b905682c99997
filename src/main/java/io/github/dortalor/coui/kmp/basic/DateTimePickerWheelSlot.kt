/*
 * Names the four wheels a date-time picker can show.
 */
package io.github.dortalor.coui.kmp.basic

internal enum class DateTimePickerWheelSlot {
    Date,
    AmPm,
    Hour,
    Minute,
}
