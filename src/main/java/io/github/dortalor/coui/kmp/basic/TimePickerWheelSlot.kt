package io.github.dortalor.coui.kmp.basic

/**
 * Slot of each wheel a time picker can show.
 */
internal enum class TimePickerWheelSlot {
    AmPm,
    Hour,
    Minute
}
