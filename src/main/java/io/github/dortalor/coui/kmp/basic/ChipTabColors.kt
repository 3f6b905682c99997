/*
 * A value-compared color set for chip tabs; contentColor(enabled) returns the normal content color
 * when enabled and the disabled one otherwise.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class ChipTabColors(
    val containerColor: Color,
    val selectedContainerColor: Color,
    val selectedHighlightColor: Color,
    val selectedStrokeColor: Color,
    val contentColor: Color,
    val disabledContentColor: Color,
) {

    internal fun contentColor(enabled: Boolean): Color {
        return if (enabled) contentColor else disabledContentColor
    }
}
