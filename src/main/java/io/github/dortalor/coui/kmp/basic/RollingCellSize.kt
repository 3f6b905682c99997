package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp

/** 滚动数字单元格的尺寸：数字宽度、符号宽度与高度。 */
internal data class RollingCellSize(
    val digitWidth: Dp,
    val signWidth: Dp,
    val height: Dp,
)
