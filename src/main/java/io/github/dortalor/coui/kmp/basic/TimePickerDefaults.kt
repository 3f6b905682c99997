/*
 * Holds fixed widths, padding and a step interval for a time picker, plus composable helpers that
 * take the AM/PM labels from remembered picker symbols and decide the AM/PM order from the
 * platform time pattern.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.dp

object TimePickerDefaults {
    val hourColumnWidth = 76.dp
    val minuteColumnWidth = 76.dp
    val amPmColumnWidth = 62.dp
    val insideMargin = PaddingValues(vertical = 12.dp)
    val amPmUnselectedTextSize = 18.dp
    val minuteStepInterval = 100L
    val hourUnit = ""
    val minuteUnit = ""

    @Composable
    fun amLabel(): String = rememberPickerSymbols().am

    @Composable
    fun pmLabel(): String = rememberPickerSymbols().pm

    /** Whether the current locale's time pattern puts the AM/PM marker before the hour. */
    @Composable
    fun localeAmPmFirst(): Boolean {
        val locale = Locale.current
        // Keyed on the locale, so the pattern is fetched and parsed again only when the locale
        // changes.
        return remember(locale) {
            amPmBeforeHour(platformTimePattern())
        }
    }

}
