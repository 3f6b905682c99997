/*
 * Holds the text colors for a number picker's selected and unselected values.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class NumberPickerColors(
    val selectedTextColor: Color,
    val unselectedTextColor: Color,
)
