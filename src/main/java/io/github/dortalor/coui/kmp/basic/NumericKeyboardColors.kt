/*
 * Value holder for numeric keyboard colors built by NumericKeyboardDefaults; circleMaxAlpha is a
 * float, not a color.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class NumericKeyboardColors(
    val numberColor: Color,
    val numberBackgroundColor: Color,
    val sideBackgroundColor: Color,
    val pressedColor: Color,
    val circleMaxAlpha: Float,
    val wordTextColor: Color,
)
