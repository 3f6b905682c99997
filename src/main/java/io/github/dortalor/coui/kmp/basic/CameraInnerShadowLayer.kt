/*
 * One shadow layer's paint settings; blurRadiusPx is already pixels, while strokeWidth, dx and dy
 * convert from Dp at draw time.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

class CameraInnerShadowLayer internal constructor(
    val blendMode: BlendMode,
    val alpha: Float,
    val strokeWidth: Dp,
    val blurRadiusPx: Float,
    val color: Color,
    val dx: Dp,
    val dy: Dp,
)
