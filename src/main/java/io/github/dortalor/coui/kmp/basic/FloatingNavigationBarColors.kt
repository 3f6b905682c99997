/*
 * Chooses an item's content color from its enabled and selected flags.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
data class FloatingNavigationBarColors(
    val selectedColor: Color,
    val unselectedColor: Color,
    val disabledColor: Color
) {
    @Stable
    internal fun contentColor(enabled: Boolean, selected: Boolean): Color {
        // Disabled takes priority over selection: enabled=false, selected=true yields
        // disabledColor.
        return when {
            !enabled -> disabledColor
            selected -> selectedColor
            else -> unselectedColor
        }
    }
}
