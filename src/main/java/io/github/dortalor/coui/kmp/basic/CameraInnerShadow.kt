/*
 * Draws an inner shadow inside a rounded rectangle, behind the content. For each spec layer, a
 * rounded-rect outline that extends past the bounds is stroked into its own blurred graphics
 * layer, padded so the blur is not cut off. At draw time the rounded bounds are clipped and each
 * layer is shifted back by its padding. All per-layer setup sits in drawWithCache; when disabled
 * or RenderEffect is unsupported, the receiver is returned unchanged.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

import io.github.dortalor.coui.kmp.shader.isRenderEffectSupported

/**
 * 在圆角矩形内部绘制内阴影：每层给出颜色、描边宽度、模糊量、偏移、透明度与混合模式，
 * 各层分别录制到 GraphicsLayer，再按圆角裁剪后绘制。未启用或不支持 RenderEffect 时原样返回。
 */
fun Modifier.cameraInnerShadow(
    spec: CameraInnerShadowSpec,
    cornerRadius: Dp,
    enabled: Boolean = true,
): Modifier = if (!enabled || !isRenderEffectSupported()) {
    this
} else {
    // Dp 换算和各层的离屏录制放在 drawWithCache 中，只在尺寸或读取的状态变化时重新执行。
    drawWithCache {
        // The radius is capped at half the shorter side: a 100×40 px box asking for 30 px gets 20
        // px, a full pill.
        val radiusPx = cornerRadius.toPx().coerceAtMost(size.minDimension / 2f)
        val stretchXPx = spec.stretchX.toPx()
        val stretchYPx = spec.stretchY.toPx()
        val clip = Path().apply {
            addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(radiusPx)))
        }
        // This outline lies stretch px outside the clip on each side, so after clipping mostly the
        // blurred spread of the stroke shows inside.
        val innerPath = Path().apply {
            addRoundRect(
                RoundRect(
                    left = -stretchXPx,
                    top = -stretchYPx,
                    right = size.width + stretchXPx,
                    bottom = size.height + stretchYPx,
                    cornerRadius = CornerRadius(radiusPx, radiusPx)
                )
            )
        }
        val renderedLayers = spec.layers.map { layer ->
            val strokeWidthPx = layer.strokeWidth.toPx()
            val offsetXPx = layer.dx.toPx()
            val offsetYPx = layer.dy.toPx()
            // 留白需容纳模糊扩散、描边宽度、拉伸量与偏移，避免录制时被裁掉。
            val paddingPx = kotlin.math.ceil(
                strokeWidthPx +
                    2f *
                    layer.blurRadiusPx +
                    stretchXPx +
                    stretchYPx +
                    kotlin.math.abs(offsetXPx) +
                    kotlin.math.abs(offsetYPx)
            )
            val layerGraphics = obtainGraphicsLayer().apply {
                renderEffect =
                    BlurEffect(layer.blurRadiusPx, layer.blurRadiusPx, TileMode.Decal)
                blendMode = layer.blendMode
            }
            // A 100 px wide box with 28 px padding records 156 px wide.
            val recordedWidth = kotlin.math.ceil(size.width + paddingPx * 2f).toInt()
            val recordedHeight = kotlin.math.ceil(size.height + paddingPx * 2f).toInt()
            layerGraphics.record(size = IntSize(recordedWidth, recordedHeight)) {
                // Shifting by the padding keeps the whole path inside the recorded area, with the
                // layer's own offset added on top.
                translate(paddingPx + offsetXPx, paddingPx + offsetYPx) {
                    drawPath(
                        path = innerPath,
                        color = layer.color.copy(alpha = layer.alpha),
                        style = Stroke(width = strokeWidthPx),
                    )
                }
            }
            // The padding is kept with the layer so the draw phase can undo the shift.
            layerGraphics to paddingPx
        }
        onDrawBehind {
            withTransform({ clipPath(clip) }) {
                // Each layer is drawn at -padding to line its content up with the node again;
                // layers draw in list order, each with its own blend mode.
                renderedLayers.forEach { (layerGraphics, offset) ->
                    translate(-offset, -offset) { drawLayer(layerGraphics) }
                }
            }
        }
    }
}
