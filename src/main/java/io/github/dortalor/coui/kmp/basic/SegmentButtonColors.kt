package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * Colors used by the segment button.
 */
data class SegmentButtonColors(
    val backgroundColor: Color,
    val indicatorColor: Color,
    val selectedTextColor: Color,
    val unselectedTextColor: Color,
    val indicatorShadowColor: Color,
    val indicatorShadowEndColor: Color
)
