package io.github.dortalor.coui.kmp.basic

/**
 * A private top-level enum is visible only inside this file.
 */
private enum class TimePickerWheelSlot {
    AmPm,
    Hour,
    Minute
}
