/*
 * Draws the lock-screen glass effects in Compose: a layered inner shadow, a thin inner border and
 * a two-part radial light. recordLockInnerShadow runs in a CacheDrawScope and turns each entry of
 * LockInnerShadowLayers into a RecordedInnerShadow, either a blurred GraphicsLayer when
 * isRenderEffectSupported() is true or a drop-shadow painter when it is not. drawLockInnerShadow
 * later replays those records clipped to a path, offset by each record's pad. The draw functions
 * return early when their alpha is zero or below, and two critically damped Float springs sit
 * alongside them.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.spring
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.shadow.ShadowContext
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.shader.isRenderEffectSupported
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min

/**
 * drawLockInnerBorder doubles this width because the stroke is centred on the path and the clip
 * removes its outer half, leaving this many dp visible inside.
 */
const val LOCK_BORDER_WIDTH_DP = 0.6f

/**
 * Each layer is a white stroke along the outline, blurred and shifted vertically by dy, so that
 * only the glow falling inside the shape survives the clip; list order is drawing order.
 */
internal val LockInnerShadowLayers = listOf(
    LockInnerShadowLayer(
        blurRadius = 32f,
        dy = -8f,
        strokeWidth = 20f,
        color = Color(0x5CFFFFFF.toInt())
    ),
    LockInnerShadowLayer(
        blurRadius = 8f,
        dy = 2f,
        strokeWidth = 12f,
        color = Color(0x33FFFFFF.toInt())
    )
)

val LockBorderColor = Color(0x0DFFFFFF.toInt())

/**
 * Transparent at both centre and edge with the peak at 30% of the radius, so the outer light reads
 * as a soft ring.
 */
private val OuterGradientStops = arrayOf(
    0.0f to Color.Transparent,
    0.30f to Color(0x80FFFFFF.toInt()),
    0.60f to Color(0x33FFFFFF.toInt()),
    0.80f to Color(0x0DFFFFFF.toInt()),
    1.0f to Color.Transparent
)

/**
 * Brightens steadily toward the edge, so the inner circle is most opaque at its rim.
 */
private val InnerGradientStops = arrayOf(
    0.0f to Color.Transparent,
    0.70f to Color(0x8FFFFFFF.toInt()),
    1.00f to Color(0xE6FFFFFF.toInt())
)

fun CacheDrawScope.recordLockInnerShadow(
    size: Size,
    shadowContext: ShadowContext,
    outline: (Size) -> Path,
): List<RecordedInnerShadow> {
    if (!isRenderEffectSupported()) {
        return LockInnerShadowLayers.map { layer ->
            recordFallbackInnerShadow(size, shadowContext, layer)
        }
    }
    // Built once and shared by every layer's recording.
    val outlinePath = outline(size)
    return LockInnerShadowLayers.map { layer ->
        // Padding keeps the blurred stroke from being clipped at the layer edges
        val pad = ceil(layer.blurRadius * 2f + layer.strokeWidth + abs(layer.dy))
        val gl = obtainGraphicsLayer()
        gl.renderEffect = BlurEffect(layer.blurRadius, layer.blurRadius, TileMode.Decal)
        // For the first layer pad is ceil(32*2 + 20 + 8) = 92, so a 100 px wide shape records into
        // a 284 px wide layer.
        val layerSizeWidth = ceil(size.width + pad * 2f).toInt()
        val layerSizeHeight = ceil(size.height + pad * 2f).toInt()
        gl.record(size = IntSize(layerSizeWidth, layerSizeHeight)) {
            // Shifting by pad places the outline's origin inside the padded layer;
            // drawLockInnerShadow subtracts pad again to line it back up.
            translate(left = pad, top = pad + layer.dy) {
                drawPath(
                    path = outlinePath,
                    color = layer.color,
                    style = Stroke(width = layer.strokeWidth)
                )
            }
        }
        // Only the layer is set here, which selects the layer branch in drawLockInnerShadow.
        RecordedInnerShadow(layer = gl, painter = null, painterSize = Size.Zero, pad = pad)
    }
}

/**
 * Grows the painter by strokeWidth and offsets it by half of that, centring the band on the
 * original bounds: strokeWidth 20 gives size plus 20 and an offset of 10.
 */
private fun CacheDrawScope.recordFallbackInnerShadow(
    size: Size,
    shadowContext: ShadowContext,
    layer: LockInnerShadowLayer,
): RecordedInnerShadow {
    val shadow = Shadow(
        radius = layer.blurRadius.toDp(),
        color = layer.color,
        offset = DpOffset(0.dp, layer.dy.toDp())
    )
    val painter = shadowContext.createDropShadowPainter(
        shape = CapsuleStrokeBand(layer.strokeWidth),
        shadow = shadow,
    )
    return RecordedInnerShadow(
        layer = null,
        painter = painter,
        painterSize = Size(
            size.width + layer.strokeWidth,
            size.height + layer.strokeWidth,
        ),
        pad = layer.strokeWidth / 2f,
    )
}

/**
 * The radius is half the shorter side, so a 200x80 rect gets 40 px corners and fully rounded ends.
 */
internal fun capsule(rect: Rect): RoundRect {
    val radius = min(rect.width, rect.height) / 2f
    return RoundRect(rect, cornerRadius = CornerRadius(radius))
}

fun DrawScope.drawLockInnerShadow(
    shadows: List<RecordedInnerShadow>,
    clip: Path,
    topLeft: Offset,
    scale: Float = 1f,
    alpha: Float = 1f,
) {
    if (alpha <= 0f) return
    withTransform({ clipPath(clip, ClipOp.Intersect) }) {
        shadows.forEach { shadow ->
            val inflate = shadow.pad * scale
            // Scaling pivots on this translated origin, so the padded origin moves by pad*scale
            // and subtracting that inflate keeps the outline at topLeft for any scale.
            translate(left = topLeft.x - inflate, top = topLeft.y - inflate) {
                withTransform({
                    scale(scale, scale, pivot = Offset.Zero)
                }) {
                    // A record with neither a layer nor a painter draws nothing.
                    when {
                        shadow.layer != null -> {
                            // Sets alpha on the cached layer itself, so the value persists until
                            // the next call sets it again.
                            shadow.layer.alpha = alpha
                            drawLayer(shadow.layer)
                        }
                        shadow.painter != null -> {
                            with(shadow.painter) {
                                draw(shadow.painterSize, alpha = alpha)
                            }
                        }
                    }
                }
            }
        }
    }
}

fun DrawScope.drawLockInnerBorder(
    path: Path,
    color: Color = LockBorderColor,
    alpha: Float = 1f,
    blendMode: BlendMode = BlendMode.SrcOver,
) {
    if (alpha <= 0f) return
    withTransform({ clipPath(path, ClipOp.Intersect) }) {
        // Clipping to the same path keeps only the inner half of the doubled stroke.
        drawPath(
            path = path,
            color = color,
            alpha = alpha,
            style = Stroke(width = LOCK_BORDER_WIDTH_DP.dp.toPx() * 2f),
            blendMode = blendMode,
        )
    }
}

/**
 * A damping ratio of 1 means no overshoot; the slow spring has about a quarter of the fast
 * spring's stiffness.
 */
internal val LightSpringFast = spring<Float>(dampingRatio = 1.0f, stiffness = 438.65f)
internal val LightSpringSlow = spring<Float>(dampingRatio = 1.0f, stiffness = 109.66f)

fun DrawScope.drawLockLightEffect(
    center: Offset,
    lightPath: Path,
    lightRadius: Float,
    innerRadius: Float,
    scale: Float,
    innerAlpha: Float,
    outerAlpha: Float,
) {
    if (outerAlpha > 0f && lightRadius > 0f) {
        // Scales the ring from 60% of lightRadius at zero alpha to 100% at full alpha: outerAlpha
        // 0.5 with lightRadius 100 gives 80. The raw alpha is used here, so values above 1 push
        // past lightRadius.
        val expandFactor = 0.6f + (outerAlpha * 0.4f)
        val currentRadius = lightRadius * expandFactor

        // Lighten keeps the brighter of source and destination per channel, so the light only ever
        // brightens what is under it.
        drawPath(
            path = lightPath,
            brush = Brush.radialGradient(
                colorStops = *OuterGradientStops,
                center = center,
                radius = currentRadius,
            ),
            alpha = outerAlpha.coerceIn(0f, 1f),
            blendMode = BlendMode.Lighten,
        )
    }

    // The circle radius matches the gradient radius, so the brightest stop lands exactly on the
    // rim.
    val currentInnerRadius = innerRadius * scale
    if (innerAlpha > 0f && currentInnerRadius > 0f) {
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = *InnerGradientStops,
                center = center,
                radius = currentInnerRadius,
            ),
            radius = currentInnerRadius,
            center = center,
            alpha = innerAlpha.coerceIn(0f, 1f),
            blendMode = BlendMode.Lighten,
        )
    }
}
