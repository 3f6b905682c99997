package io.github.dortalor.coui.kmp.basic

/** Combined date and time value. */
data class DateTimeValue(
    val date: DateValue,
    val time: TimeValue
)
