/*
 * Holds enabled and disabled colors for list preference items, and the lookup methods pick one
 * color from each pair by the enabled flag.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.ui.graphics.Color

/**
 * Only this module can call the constructor; ListPreferenceDefaults.listPreferenceColors builds
 * it.
 */
data class ListPreferenceColors internal constructor(
    val itemTextColor: Color,
    val disabledItemTextColor: Color,
    val itemSummaryColor: Color,
    val disabledItemSummaryColor: Color,
    val selectedIndicatorColor: Color,
    val disabledSelectedIndicatorColor: Color,
) {
    internal fun itemTextColor(enabled: Boolean): Color {
        return if (enabled) itemTextColor else disabledItemTextColor
    }

    internal fun itemSummaryColor(enabled: Boolean): Color {
        return if (enabled) itemSummaryColor else disabledItemSummaryColor
    }
}
