package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * Colors of a [RadioButton] in its selected and unselected states, each with a disabled
 * counterpart.
 */
data class RadioButtonColors(
    private val selectedColor: Color,
    private val disabledSelectedColor: Color,
    private val unselectedColor: Color,
    private val disabledUnselectedColor: Color
) {
    internal fun color(selected: Boolean, enabled: Boolean): Color = when {
        selected -> if (enabled) selectedColor else disabledSelectedColor
        else -> if (enabled) unselectedColor else disabledUnselectedColor
    }
}
