/*
 * Holds fixed column widths and padding for a date-time picker, plus composable helpers that read
 * the current locale. The helpers get the today label and the date formatting from picker symbols
 * and a formatter. dateLabel chooses between its own Chinese-style lambda and that formatter.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@ExperimentalCOUIApi
object DateTimePickerDefaults {
    val DateColumnWidth: Dp = 150.dp
    val WideDateColumnWidth: Dp = 174.dp
    val TimeColumnWidth: Dp = 62.dp
    val InsideMargin: PaddingValues = PaddingValues(vertical = 12.dp)

    /** Wider date column for languages other than Chinese and English. */
    @Composable
    fun dateColumnWidth(): Dp {
        val language = Locale.current.language
        // Any language besides "zh" and "en" gets 174.dp instead of 150.dp. For example, "de" gets
        // the wide column.
        return if (language != "zh" && language != "en") WideDateColumnWidth else DateColumnWidth
    }

    @Composable
    fun todayLabel(): String = rememberPickerSymbols().today

    @Composable
    fun dateLabel(): (DateValue) -> String {
        val chinese = isChineseLocale()
        val symbols = rememberPickerSymbols()
        val formatter = rememberDateFormatter(PickerDateFormat.WeekdayMonthDay)
        // Keyed on all three inputs, so the returned lambda is rebuilt only when one of them
        // changes.
        return remember(chinese, symbols, formatter) {
            // Month 3, day 5 gives shortMonths[2] + "05日 " + the weekday. The month must be 1..12
            // to index shortMonths.
            if (chinese) {
                { date ->
                    "${symbols.shortMonths[date.month - 1]}${date.day.toString().padStart(2, '0')}日 " +
                            symbols.shortWeekdays[dayOfWeek(date.year, date.month, date.day) % 7]
                }
            } else {
                formatter
            }
        }
    }
}
