/*
 * Holds a toolbar item's content colors and returns the disabled one when the item is not enabled.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class FloatingEditToolbarColors(
    val contentColor: Color,
    val disabledContentColor: Color,
) {
    internal fun contentColor(enabled: Boolean): Color = if (enabled) {
        contentColor
    } else {
        disabledContentColor
    }
}
