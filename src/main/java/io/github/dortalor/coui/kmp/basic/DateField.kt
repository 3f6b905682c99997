package io.github.dortalor.coui.kmp.basic

/** Logical date components displayed by the three wheel columns. */
enum class DateField { Year, Month, Day }
