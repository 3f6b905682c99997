package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.dp

object TimePickerDefaults {
    val HourColumnWidth = 76.dp
    val MinuteColumnWidth = 76.dp
    val AmPmColumnWidth = 62.dp
    val InsideMargin = PaddingValues(vertical = 12.dp)
    val AmPmUnselectedTextSize = 18.dp
    val MinuteStepInterval = 100L
    val HourUnit = ""
    val MinuteUnit = ""

    @Composable
    fun amLabel(): String = rememberPickerSymbols().am

    @Composable
    fun pmLabel(): String = rememberPickerSymbols().pm

    /** Whether the current locale's time pattern puts the AM/PM marker before the hour. */
    @Composable
    fun localeAmPmFirst(): Boolean {
        val locale = Locale.current
        // Keyed on the locale so the platform time pattern is re-read only when the locale
        // changes, not on every recomposition of the caller.
        return remember(locale) {
            amPmBeforeHour(platformTimePattern())
        }
    }

}
