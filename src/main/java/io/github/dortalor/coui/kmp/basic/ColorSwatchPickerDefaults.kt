package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * COUI ColorSwatchPicker 尺寸与动画默认值。
 */
object ColorSwatchPickerDefaults {
    /** 单个色块直径 */
    val SwatchSize: Dp = 34.dp

    /** 色块与相邻色块 / 边缘的空间格 */
    val CellSize: Dp = 44.dp

    /** 外环宽度（border width） */
    val RingStrokeWidth: Dp = 2.dp

    /** grid 间距（横纵） */
    val Spacing: Dp = 0.dp

    /** 外环淡入时长 ms */
    val RingFadeInDuration: Int = 280

    /** 外环淡出时长 ms */
    val RingFadeOutDuration: Int = 150

    /** 外环动画缓动曲线 cubic-bezier(.33, 0, .67, 1) */
    val RingEasing: CubicBezierEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
}
