package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp

/**
 * 内阴影参数：描边路径按 stretchX/Y 向外扩展至 `-stretch ... size+stretch`，
 * layers 为逐层绘制的阴影。
 */
class CameraInnerShadowSpec internal constructor(
    val stretchX: Dp,
    val stretchY: Dp,
    val layers: List<CameraInnerShadowLayer>,
)
