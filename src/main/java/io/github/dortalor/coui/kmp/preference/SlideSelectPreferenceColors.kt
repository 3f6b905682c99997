/*
 * Stores enabled and disabled colors for the selection text and the indicator, and returns one of
 * each pair based on the enabled flag.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.ui.graphics.Color

data class SlideSelectPreferenceColors(
    private val selectionTextColor: Color,
    private val disabledSelectionTextColor: Color,
    private val indicatorColor: Color,
    private val disabledIndicatorColor: Color,
) {
    /**
     * The fields are private, so code inside the module reads colors only through these selectors.
     */
    internal fun selectionTextColor(enabled: Boolean): Color = if (enabled) selectionTextColor else disabledSelectionTextColor

    internal fun indicatorColor(enabled: Boolean): Color = if (enabled) indicatorColor else disabledIndicatorColor
}
