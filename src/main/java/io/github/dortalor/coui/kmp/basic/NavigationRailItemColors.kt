/*
 * Holds the four item colors and picks the one that fits an item's current state.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class NavigationRailItemColors(
    val selectedColor: Color,
    val unselectedColor: Color,
    val pressedColor: Color,
    val disabledColor: Color,
) {
    internal fun contentColor(
        enabled: Boolean,
        selected: Boolean,
        pressed: Boolean,
    ): Color =
        when {
            // The checks run in order, so disabled beats pressed and pressed beats selected. For
            // example, an enabled, pressed, selected item gets pressedColor.
            !enabled -> disabledColor
            pressed -> pressedColor
            selected -> selectedColor
            else -> unselectedColor
        }
}
