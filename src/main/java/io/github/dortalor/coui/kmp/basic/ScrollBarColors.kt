/*
 * Pairs a thumb color with a track color for one scroll bar.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class ScrollBarColors(
    val thumbColor: Color,
    val trackColor: Color
)
