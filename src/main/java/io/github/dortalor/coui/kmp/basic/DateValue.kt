package io.github.dortalor.coui.kmp.basic

/** Calendar date as year, month (1-based) and day. */
data class DateValue(val year: Int, val month: Int, val day: Int)
