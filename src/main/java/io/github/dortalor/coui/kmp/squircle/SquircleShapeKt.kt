/*
 * Adds two DrawScope helpers that fill a squircle rectangle, one with a solid Color and one with a
 * Brush; both build a new Path through addSquircleRect on Rect(topLeft, size), forwarding weight
 * and squircleEnabled, then hand it to drawPath with the given alpha.
 */
@file:JvmName("SquircleShapeKt")

package io.github.dortalor.coui.kmp.squircle

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

/** 用纯色画浑圆角矩形. */
fun DrawScope.drawSquircleRect(
    color: Color,
    cornerRadius: Float,
    topLeft: Offset = Offset.Zero,
    size: Size = Size(this.size.width - topLeft.x, this.size.height - topLeft.y),
    weight: Float = SquircleDefaults.Weight,
    alpha: Float = 1.0f,
    squircleEnabled: Boolean = true,
) {
    // The default size runs from topLeft to the scope's bottom-right corner, e.g. a 100×80 scope
    // with topLeft (10, 20) gives a 90×60 rect; cornerRadius is already in pixels here.
    val path = Path()
    path.addSquircleRect(rect = Rect(topLeft, size), radius = cornerRadius, weight = weight, squircleEnabled = squircleEnabled)
    drawPath(path, color, alpha)
}

/** 用画刷画浑圆角矩形. */
fun DrawScope.drawSquircleRect(
    brush: Brush,
    cornerRadius: Float,
    topLeft: Offset = Offset.Zero,
    size: Size = Size(this.size.width - topLeft.x, this.size.height - topLeft.y),
    weight: Float = SquircleDefaults.Weight,
    alpha: Float = 1.0f,
    squircleEnabled: Boolean = true,
) {
    // Same path as the Color overload; only the paint passed to drawPath differs.
    val path = Path()
    path.addSquircleRect(rect = Rect(topLeft, size), radius = cornerRadius, weight = weight, squircleEnabled = squircleEnabled)
    drawPath(path, brush, alpha)
}
