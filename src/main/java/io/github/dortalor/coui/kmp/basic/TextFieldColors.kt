/*
 * Immutable set of text field colors for the label, focused and unfocused border, error and
 * counter states, icons, and disabled text and border.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class TextFieldColors(
    val labelColor: Color,
    val borderColor: Color,
    val unfocusedBorderColor: Color,
    val errorColor: Color,
    val counterColor: Color,
    val counterErrorColor: Color,
    val iconColor: Color,
    val disabledIconColor: Color,
    val disabledTextColor: Color,
    val disabledBorderColor: Color
)
