/*
 * Draws backgrounds, clips and filled clips whose corners follow a superellipse or capsule, with
 * the edge computed per pixel by an AGSL shader. Each public modifier gets a shader brush, through
 * a layout-aware or an absolute helper, and falls back to Compose rounded-corner shapes when no
 * brush is available. Backgrounds paint the brush directly. Clips and surfaces draw the fill and
 * content first, then scale the corner areas by the brush's alpha using DstIn. Small nodes do this
 * in one offscreen layer; larger nodes record their content and mask top and bottom bands in
 * separate saved layers.
 */
package io.github.dortalor.coui.kmp.squircle

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Dp

import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.squircle.internal.SuperellipseCorner

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * Output is color times coverage, where smoothstep(0.5, -0.5, d) gives full coverage at d <= -0.5
 * and none at d >= 0.5 across a one-pixel edge. The corner path picks the nearest corner, and
 * points outside its r-by-r box are fully covered. Inside the box, the Lp norm of the offset uses
 * log2 and exp2 after dividing by the largest component m, so large weights do not overflow.
 * Example with weight 2, r 10, coord (3,4): q=(7,6), norm≈9.22, grad length≈1, d≈-0.78, so
 * coverage is 1. A non-negative capsuleMix blends rounded-rect and capsule distances along the
 * longer axis instead.
 */
const val SQUIRCLE_SHADER = """
uniform float2 size;
uniform float4 radii;
uniform float weight;
uniform float capsuleMix;
layout(color) uniform half4 color;

half4 main(float2 coord) {
    if (capsuleMix >= 0.0) {
        float2 halfSize = size * 0.5;
        float2 p = coord - halfSize;
        bool vertical = halfSize.x < halfSize.y;
        float2 hs = vertical ? halfSize.yx : halfSize;
        float2 pl = vertical ? p.yx : p;
        float rc = hs.y;
        float a = max(hs.x - rc, 0.0);
        float2 qc = sqrt(pl * pl + float2(1.0));
        float scale = rc * 0.0125;
        float kMax = max(26.6 * scale, 1e-4);
        float xBand = max(70.0 * scale, 1e-3);
        float yBand = max(60.0 * scale, 1e-3);
        float sc = qc.x - a;
        float xSoft = 0.5 * (sc + sqrt(sc * sc + kMax * kMax));
        float wx = 1.0 - smoothstep(0.0, xBand, abs(sc));
        float wy = smoothstep(rc - yBand, rc, qc.y);
        float xc = mix(max(sc, 0.0), xSoft, clamp(wx * wy, 0.0, 1.0));
        float dCapsule = length(float2(xc, qc.y)) - rc;
        float2 qr = float2(abs(pl.x) - a, abs(pl.y));
        float dRound = length(max(qr, float2(0.0))) + min(max(qr.x, qr.y), 0.0) - rc;
        float dc = mix(dRound, dCapsule, capsuleMix);
        return color * half(smoothstep(0.5, -0.5, dc));
    }
    float dxL = coord.x;
    float dxR = size.x - coord.x;
    float dyT = coord.y;
    float dyB = size.y - coord.y;
    bool left = dxL < dxR;
    bool top = dyT < dyB;
    float dx = left ? dxL : dxR;
    float dy = top ? dyT : dyB;
    // vec4 swizzle: AGSL forbids dynamic indexing. Channel order: x=topStart, y=topEnd, z=bottomEnd, w=bottomStart.
    float r = top ? (left ? radii.x : radii.y) : (left ? radii.w : radii.z);
    if (dx >= r || dy >= r) {
        return color;
    }
    float2 q = float2(r - dx, r - dy);
    float m = max(q.x, q.y);
    float2 u = q / m;
    float2 lu = log2(max(u, float2(1e-8)));
    float s = exp2(lu.x * weight) + exp2(lu.y * weight);
    float ls = log2(s);
    float norm = m * exp2(ls / weight);
    // |grad lpNorm| = |u^(n-1)| * s^((1-n)/n), between 2^(1/n-1/2) and 1.
    float2 grad = exp2(lu * (weight - 1.0)) * exp2(ls * (1.0 - weight) / weight);
    float dist = (norm - r) / max(length(grad), 0.5);
    return color * half(smoothstep(0.5, -0.5, dist));
}
"""

/**
 * Upper limit in pixels on the node's larger side for masking inside one offscreen layer; bigger
 * nodes take the banded path.
 */
private const val MAX_OFFSCREEN_PX = 2048f

/** Squircle/capsule background with the same radius on every corner. */
@Composable
fun Modifier.squircleBackground(
    color: Color,
    cornerRadius: Dp,
    weight: Float = SquircleDefaults.Weight,
): Modifier {
    return squircleBackground(
        color = color,
        topStart = cornerRadius,
        topEnd = cornerRadius,
        bottomEnd = cornerRadius,
        bottomStart = cornerRadius,
        weight = weight,
    )
}

/** Per-corner squircle/capsule background. */
@Composable
fun Modifier.squircleBackground(
    color: Color,
    topStart: Dp,
    topEnd: Dp,
    bottomEnd: Dp,
    bottomStart: Dp,
    weight: Float = SquircleDefaults.Weight,
): Modifier {
    // Null when squircles are disabled or runtime shaders are unsupported; the fallback draws the
    // same radii as plain circular corners.
    val brush = rememberDirectionalSquircleBrush(color, topStart, topEnd, bottomEnd, bottomStart, weight)
        ?: return background(
            color,
            RoundedCornerShape(topStart, topEnd, bottomEnd, bottomStart),
        )
    // The brush carries the shape in its alpha, so filling a plain rectangle leaves zero coverage
    // outside the curved corners.
    return background(brush, RectangleShape)
}

/** Squircle/capsule clip with the same radius on every corner. */
@Composable
fun Modifier.squircleClip(
    cornerRadius: Dp,
    weight: Float = SquircleDefaults.Weight,
): Modifier {
    return squircleClip(
        topStart = cornerRadius,
        topEnd = cornerRadius,
        bottomEnd = cornerRadius,
        bottomStart = cornerRadius,
        weight = weight,
    )
}

/** Per-corner squircle/capsule clip. */
@Composable
fun Modifier.squircleClip(
    topStart: Dp,
    topEnd: Dp,
    bottomEnd: Dp,
    bottomStart: Dp,
    weight: Float = SquircleDefaults.Weight,
): Modifier {
    // White makes the brush a pure coverage mask: under DstIn only its alpha matters, so the
    // content keeps its own colors.
    val brush = rememberDirectionalSquircleBrush(Color.White, topStart, topEnd, bottomEnd, bottomStart, weight)
        ?: return clip(RoundedCornerShape(topStart, topEnd, bottomEnd, bottomStart))
    return squircleShaderMask(brush, null)
}

/** Clip and fill in one layer. */
@Composable
fun Modifier.squircleSurface(
    color: Color,
    cornerRadius: Dp,
    weight: Float = SquircleDefaults.Weight,
): Modifier {
    return squircleSurface(
        color = color,
        topStart = cornerRadius,
        topEnd = cornerRadius,
        bottomEnd = cornerRadius,
        bottomStart = cornerRadius,
        weight = weight,
    )
}

/** Clip and fill in one layer. */
@Composable
fun Modifier.squircleSurface(
    color: Color,
    topStart: Dp,
    topEnd: Dp,
    bottomEnd: Dp,
    bottomStart: Dp,
    weight: Float = SquircleDefaults.Weight,
): Modifier {
    val brush = rememberDirectionalSquircleBrush(Color.White, topStart, topEnd, bottomEnd, bottomStart, weight)
        ?: return clip(RoundedCornerShape(topStart, topEnd, bottomEnd, bottomStart)).background(color)
    // The fill is drawn under the content inside the same masked layer, so both get one shared
    // edge.
    return squircleShaderMask(brush, color)
}

/** Direction-agnostic squircle/capsule background. */
@Composable
fun Modifier.absoluteSquircleBackground(
    color: Color,
    topLeft: Dp,
    topRight: Dp,
    bottomRight: Dp,
    bottomLeft: Dp,
    weight: Float = SquircleDefaults.Weight,
): Modifier {
    // No direction swap here: topLeft always goes to the brush's first slot.
    val brush = rememberSquircleBrush(color, topLeft, topRight, bottomRight, bottomLeft, weight)
        ?: return background(
            color,
            AbsoluteRoundedCornerShape(topLeft, topRight, bottomRight, bottomLeft),
        )
    return background(brush, RectangleShape)
}

/** Direction-agnostic squircle/capsule clip. */
@Composable
fun Modifier.absoluteSquircleClip(
    topLeft: Dp,
    topRight: Dp,
    bottomRight: Dp,
    bottomLeft: Dp,
    weight: Float = SquircleDefaults.Weight,
): Modifier {
    val brush = rememberSquircleBrush(Color.White, topLeft, topRight, bottomRight, bottomLeft, weight)
        ?: return clip(AbsoluteRoundedCornerShape(topLeft, topRight, bottomRight, bottomLeft))
    return squircleShaderMask(brush, null)
}

/** Direction-agnostic clip and fill in one layer. */
@Composable
fun Modifier.absoluteSquircleSurface(
    color: Color,
    topLeft: Dp,
    topRight: Dp,
    bottomRight: Dp,
    bottomLeft: Dp,
    weight: Float = SquircleDefaults.Weight,
): Modifier {
    val brush = rememberSquircleBrush(Color.White, topLeft, topRight, bottomRight, bottomLeft, weight)
        ?: return clip(AbsoluteRoundedCornerShape(topLeft, topRight, bottomRight, bottomLeft))
            .background(color)
    return squircleShaderMask(brush, color)
}

private fun Modifier.squircleShaderMask(brush: SquircleShaderBrush, fillColor: Color?): Modifier =
    graphicsLayer {
        // Offscreen gives DstIn a buffer that holds only this node's drawing, so masking cannot
        // erase what lies behind it. Above the limit, no full-size buffer is forced, and the
        // banded path isolates each masked band with its own saved layer instead.
        compositingStrategy = if (max(size.width, size.height) <= MAX_OFFSCREEN_PX) {
            CompositingStrategy.Offscreen
        } else {
            CompositingStrategy.Auto
        }
    }.drawWithCache {
        // Created once per cache pass and reused by every band's saveLayer; drawWithCache rebuilds
        // it when the size changes.
        val layerPaint = Paint()
        // Holds the recorded content so each band can replay it without drawing the content again.
        val contentLayer = obtainGraphicsLayer()
        onDrawWithContent {
            // Must match the compositing check above, since the fast path relies on the offscreen
            // layer being present.
            if (max(size.width, size.height) <= MAX_OFFSCREEN_PX) {
                drawSquircleFast(brush, fillColor)
            } else {
                // Content is recorded once per frame and then replayed in up to three bands.
                contentLayer.record { this@onDrawWithContent.drawContent() }
                drawSquircleBanded(brush, fillColor, layerPaint, contentLayer)
            }
        }
    }

private fun ContentDrawScope.drawSquircleFast(
    brush: SquircleShaderBrush,
    fillColor: Color?,
) {
    if (fillColor != null) drawRect(fillColor)
    drawContent()
    // DstIn keeps existing pixels scaled by the brush's alpha, and only the corner boxes are
    // touched.
    maskSquircleCorners(brush, top = true, bottom = true)
}

private fun ContentDrawScope.drawSquircleBanded(
    brush: SquircleShaderBrush,
    fillColor: Color?,
    layerPaint: Paint,
    contentLayer: GraphicsLayer,
) {
    val width = size.width
    val height = size.height
    val canvas = drawContext.canvas
    // Band heights come from the brush and cover the corner boxes at the top and bottom of the
    // node.
    val topBand = brush.topBandHeightPx(size)
    val bottomBand = brush.bottomBandHeightPx(size)
    // The top and bottom corner regions meet or overlap, so a single full-height band masks all
    // four corners and needs no clip.
    if (height <= topBand + bottomBand) {
        drawMaskedBand(
            canvas,
            width,
            layerPaint,
            fillColor,
            this,
            contentLayer,
            brush,
            0f,
            height,
            true,
            true,
            false,
        )
        return
    }
    // Example: with height 3000 and both bands 40.3, the bands are top [0,41], middle [41,2959]
    // and bottom [2959,3000], which abut on whole pixels.
    val midTop = ceil(topBand)
    val midBottom = floor(height - bottomBand)
    if (topBand > 0f) {
        drawMaskedBand(
            canvas,
            width,
            layerPaint,
            fillColor,
            this,
            contentLayer,
            brush,
            0f,
            midTop,
            true,
            false,
            true,
        )
    }
    // The middle band has no curved edge, so it is drawn straight to the canvas without a layer.
    clipRect(top = midTop, bottom = midBottom) {
        if (fillColor != null) drawRect(fillColor)
        drawLayer(contentLayer)
    }
    if (bottomBand > 0f) {
        drawMaskedBand(
            canvas,
            width,
            layerPaint,
            fillColor,
            this,
            contentLayer,
            brush,
            midBottom,
            height,
            false,
            true,
            true,
        )
    }
}

/**
 * Draws one horizontal slice of the fill and content into its own layer, masks the requested
 * corners, then composites the slice back.
 */
private fun drawMaskedBand(
    canvas: Canvas,
    width: Float,
    layerPaint: Paint,
    fillColor: Color?,
    scope: ContentDrawScope,
    contentLayer: GraphicsLayer,
    brush: SquircleShaderBrush,
    top: Float,
    bottom: Float,
    maskTop: Boolean,
    maskBottom: Boolean,
    clip: Boolean,
) {
    // Bounding the layer to the band keeps DstIn inside it and keeps the buffer to the band's
    // size.
    canvas.saveLayer(Rect(0f, top, width, bottom), layerPaint)
    // The clip stops the full-size fill and content from spilling outside the band.
    if (clip) canvas.clipRect(0f, top, width, bottom)
    if (fillColor != null) scope.drawRect(fillColor)
    scope.drawLayer(contentLayer)
    scope.maskSquircleCorners(brush, maskTop, maskBottom)
    canvas.restore()
}

/**
 * Corner indices match the radii order and shader channels: 0 top-left, 1 top-right, 2
 * bottom-right, 3 bottom-left, after any right-to-left swap.
 */
private fun ContentDrawScope.maskSquircleCorners(
    brush: SquircleShaderBrush,
    top: Boolean,
    bottom: Boolean,
) {
    val width = size.width
    val height = size.height
    val canvas = drawContext.canvas
    if (top) {
        maskSquircleCorner(brush, width, height, canvas, 0, alignRight = false, alignBottom = false)
        maskSquircleCorner(brush, width, height, canvas, 1, alignRight = true, alignBottom = false)
    }
    if (bottom) {
        maskSquircleCorner(brush, width, height, canvas, 2, alignRight = true, alignBottom = true)
        maskSquircleCorner(brush, width, height, canvas, 3, alignRight = false, alignBottom = true)
    }
}

private fun ContentDrawScope.maskSquircleCorner(
    brush: SquircleShaderBrush,
    width: Float,
    height: Float,
    canvas: Canvas,
    cornerIndex: Int,
    alignRight: Boolean,
    alignBottom: Boolean,
) {
    val cornerWidth = brush.cornerWidthPx(cornerIndex, size)
    val cornerHeight = brush.cornerHeightPx(cornerIndex, size)
    // A zero-sized box means a square corner, so there is nothing to mask.
    if (cornerWidth <= 0f || cornerHeight <= 0f) return
    val left = if (alignRight) width - cornerWidth else 0f
    val top = if (alignBottom) height - cornerHeight else 0f
    canvas.save()
    // The brush covers the whole size but is clipped to the corner box, so DstIn leaves the rest
    // alone; save and restore undo the clip before the next corner.
    canvas.clipRect(left, top, left + cornerWidth, top + cornerHeight)
    drawRect(
        brush = brush,
        blendMode = BlendMode.DstIn,
    )
    canvas.restore()
}

@Composable
private fun rememberSquircleBrush(
    color: Color,
    topStart: Dp,
    topEnd: Dp,
    bottomEnd: Dp,
    bottomStart: Dp,
    weight: Float,
): SquircleShaderBrush? {
    // Null makes every caller fall back to Compose's rounded-corner shapes.
    if (!LocalSquircleEnabled.current || !isRuntimeShaderSupported()) return null

    val density = LocalDensity.current
    val clampedWeight = SuperellipseCorner.normalizeWeight(weight)
    // Pixels are recomputed only when a radius or the density changes, and negative radii become
    // zero.
    val radii = remember(topStart, topEnd, bottomEnd, bottomStart, density) {
        with(density) {
            floatArrayOf(
                topStart.toPx().coerceAtLeast(0f),
                topEnd.toPx().coerceAtLeast(0f),
                bottomEnd.toPx().coerceAtLeast(0f),
                bottomStart.toPx().coerceAtLeast(0f),
            )
        }
    }
    // The radii array is compared by identity and changes only when the remember above recomputes.
    // The normalized weight is the key, so weights that normalize to the same value reuse one
    // brush.
    return remember(color, radii, clampedWeight) {
        SquircleShaderBrush(color, radii, clampedWeight)
    }
}

@Composable
private fun rememberDirectionalSquircleBrush(
    color: Color,
    topStart: Dp,
    topEnd: Dp,
    bottomEnd: Dp,
    bottomStart: Dp,
    weight: Float,
): SquircleShaderBrush? {
    // The brush takes corners in left-to-right order, so start and end swap in right-to-left.
    return if (LocalLayoutDirection.current == LayoutDirection.Rtl) {
        // Example: in right-to-left layouts, topStart sits on the right, so it fills the second
        // slot, top-right.
        rememberSquircleBrush(color, topEnd, topStart, bottomStart, bottomEnd, weight)
    } else {
        rememberSquircleBrush(color, topStart, topEnd, bottomEnd, bottomStart, weight)
    }
}
