/*
 * Maps a locale date pattern to one of six fixed column orders.
 */
package io.github.dortalor.coui.kmp.basic

/** Display order of the year, month and day wheel columns. */
enum class DateFieldOrder(val fields: List<DateField>) {
    YearMonthDay(listOf(DateField.Year, DateField.Month, DateField.Day)),
    YearDayMonth(listOf(DateField.Year, DateField.Day, DateField.Month)),
    MonthDayYear(listOf(DateField.Month, DateField.Day, DateField.Year)),
    MonthYearDay(listOf(DateField.Month, DateField.Year, DateField.Day)),
    DayMonthYear(listOf(DateField.Day, DateField.Month, DateField.Year)),
    DayYearMonth(listOf(DateField.Day, DateField.Year, DateField.Month));

    companion object {
        fun fromPattern(pattern: String): DateFieldOrder {
            val fields = mutableListOf<DateField>()
            var quoted = false
            // Text between single quotes is literal and skipped, so in "d 'de' MMMM 'de' y" only
            // d, M and y count.
            pattern.forEach { char ->
                if (char == '\'') {
                    quoted = !quoted
                    return@forEach
                }
                if (quoted) return@forEach
                val field = when (char) {
                    'y', 'Y', 'u' -> DateField.Year
                    'M', 'L' -> DateField.Month
                    'd' -> DateField.Day
                    else -> null
                }
                // Only the first letter of each field counts, so "dd/MM/yyyy" yields Day, Month,
                // Year, which matches DayMonthYear.
                if (field != null && field !in fields) {
                    fields += field
                }
            }
            // A list matching no entry, such as Year alone or an empty pattern, falls back to
            // YearMonthDay.
            return entries.firstOrNull { it.fields == fields } ?: YearMonthDay
        }
    }
}
