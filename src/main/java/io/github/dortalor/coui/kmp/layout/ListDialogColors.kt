/*
 * Holds the colors for a list dialog's text, summaries, dividers and pressed background, choosing
 * enabled or disabled variants by state.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
public data class ListDialogColors(
    val textColor: Color,
    val disabledTextColor: Color,
    val summaryColor: Color,
    val disabledSummaryColor: Color,
    val dividerColor: Color,
    val pressedBackgroundColor: Color = Color.Unspecified,
) {
    /**
     * Returns the disabled variant whenever enabled is false; summaryColor below follows the same
     * rule.
     */
    internal fun textColor(enabled: Boolean): Color = if (enabled) textColor else disabledTextColor

    internal fun summaryColor(enabled: Boolean): Color = if (enabled) summaryColor else disabledSummaryColor
}
