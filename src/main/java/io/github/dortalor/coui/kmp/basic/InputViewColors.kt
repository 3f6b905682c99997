/*
 * Bundles the colors of an input view; titleColor picks the normal or the disabled title color
 * from the enabled flag.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Color values of an input view.
 */
@Immutable
data class InputViewColors(
    val cardColor: Color,
    val titleColor: Color,
    val disabledTitleColor: Color,
    val countColor: Color,
    val errorColor: Color
) {
    internal fun titleColor(enabled: Boolean): Color = if (enabled) titleColor else disabledTitleColor
}
