package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.dp

/**
 * Shared constants and formatters for COUI date-based scrolling pickers.
 */
object DatePickerDefaults {
    /** The minimum supported date. */
    val minDate = DateValue(year = 1900, month = 1, day = 1)

    /** The maximum supported date. */
    val maxDate = DateValue(year = 2100, month = 12, day = 31)

    /** Sentinel year value, equal to [NumberPickerDefaults.ignoredValue]. */
    val ignoredYear = NumberPickerDefaults.ignoredValue

    /** Width of the year wheel column. */
    val yearColumnWidth = 76.dp

    /** Width of the wider month wheel column. */
    val monthColumnWidth = 96.dp

    /** Width of the day wheel column. */
    val dayColumnWidth = 62.dp

    /** Vertical inside padding of the date wheel columns. */
    val insideMargin = PaddingValues(vertical = 12.dp)

    /** Step interval of the year column. */
    val yearStepInterval = 100L

    /** Step interval of the month column. */
    val monthStepInterval = 200L

    /** Step interval of the day column. */
    val dayStepInterval = 100L

    private val PlainNumberLabel: (Int) -> String = { it.toString() }

    /**
     * Appends the suffix with no separator, e.g. 1900 becomes "1900年".
     */
    private val ChineseYearLabel: (Int) -> String = { "${it}年" }

    /**
     * Pads single-digit days, e.g. 7 becomes "07"; longer values are unchanged.
     */
    private val TwoDigitDayLabel: (Int) -> String = { it.toString().padStart(2, '0') }

    private val ChineseDayLabel: (Int) -> String = { "${it}日" }

    /** Locale-aware field order shared by date-based scrolling pickers. */
    @Composable
    fun localeFieldOrder(): DateFieldOrder {
        val locale = Locale.current
        // Keyed on the locale so the platform pattern is reread only when the locale changes.
        return remember(locale) {
            DateFieldOrder.fromPattern(platformDatePattern())
        }
    }

    /** Formats year labels, using a Chinese suffix for Chinese locales. */
    @Composable
    fun yearLabel(): (Int) -> String {
        val chinese = isChineseLocale()
        // Remembered per locale flag so the same lambda instance is returned across
        // recompositions.
        return remember(chinese) {
            if (chinese) ChineseYearLabel else PlainNumberLabel
        }
    }

    /** Formats one-based month numbers with locale-specific abbreviations. */
    @Composable
    fun monthLabel(): (Int) -> String {
        val symbols = rememberPickerSymbols()
        // Month 1 maps to index 0; out-of-range months are clamped to the first or last entry,
        // e.g. 13 shows index 11.
        return remember(symbols) { { month: Int -> symbols.shortMonths[(month - 1).coerceIn(0, 11)] } }
    }

    /** Formats day labels, using a Chinese suffix for Chinese locales. */
    @Composable
    fun dayLabel(): (Int) -> String {
        val chinese = isChineseLocale()
        return remember(chinese) {
            if (chinese) ChineseDayLabel else TwoDigitDayLabel
        }
    }
}
