package io.github.dortalor.coui.kmp.preference

import androidx.compose.ui.graphics.Color

/**
 * Represents the content color for [CardEntrancePreference].
 *
 * @param containerColor The container color of the card entrance.
 * @param titleColor The title label color.
 * @param summaryColor The summary label color.
 * @param statusOnSummaryColor Summary color when status is on.
 * @param disabledColor The color used when the card entrance is disabled.
 */
data class CardEntrancePreferenceColors(
    val containerColor: Color,
    val titleColor: Color,
    val summaryColor: Color,
    val statusOnSummaryColor: Color,
    val disabledColor: Color,
) {
    /**
     * Returns the title color for the content.
     */
    internal fun titleColor(enabled: Boolean): Color =
        if (enabled) titleColor else disabledColor

    /**
     * Returns the summary color for the content.
     */
    internal fun summaryColor(enabled: Boolean, statusOn: Boolean): Color = 
        if (!enabled) disabledColor else if (statusOn) statusOnSummaryColor else summaryColor
}
