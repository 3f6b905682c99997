package io.github.dortalor.coui.kmp.preference

import androidx.compose.ui.graphics.Color

/**
 * Colors of a [CardButtonPreference]: the card and its title, with a disabled title color.
 */
data class CardButtonPreferenceColors(
    val containerColor: Color,
    private val titleColor: Color,
    private val disabledTitleColor: Color,
) {
    internal fun titleColor(enabled: Boolean): Color =
        if (enabled) titleColor else disabledTitleColor
}
