/*
 * Holds a toolbar text button's enabled and disabled content colors, and contentColor picks one
 * from the enabled flag.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class ToolbarTextButtonColors internal constructor(
    val contentColor: Color,
    val disabledContentColor: Color,
) {
    internal fun contentColor(enabled: Boolean): Color {
        return if (enabled) contentColor else disabledContentColor
    }
}
