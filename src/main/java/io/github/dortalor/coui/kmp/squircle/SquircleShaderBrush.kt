package io.github.dortalor.coui.kmp.squircle

import android.graphics.Shader
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.toArgb
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asComposeShader
import io.github.dortalor.coui.kmp.squircle.internal.SoftCapsule
import io.github.dortalor.coui.kmp.squircle.internal.SuperellipseCorner

/**
 * Rasterizes a squircle shape into a color-filled shader.
 *
 * @param color The color of the filled shape.
 * @param cornerRadiiPx The corner radii in pixels, in the order topStart, topEnd, bottomEnd, bottomStart.
 * @param weight The super-ellipse weight. For fully rounded shapes with a resolved weight below `2`
 *   the shader blends toward a soft capsule.
 */
class SquircleShaderBrush(
    private val color: Color,
    private val cornerRadiiPx: FloatArray,
    private val weight: Float
) : ShaderBrush() {

    /**
     * A non-negative capsuleMix selects the soft-capsule distance. Any negative value falls
     * through to the per-corner lp-norm distance.
     */
    private val runtimeShader = RuntimeShader("""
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
""")
    /**
     * This scratch buffer is overwritten on every createShader call.
     */
    private val effectiveRadii = FloatArray(4)

    override fun createShader(size: Size): Shader {
        // Per-corner effective radii for this size.
        for (i in 0..3) effectiveRadii[i] = effectiveCornerPx(i, size)
        runtimeShader.setColorUniform("color", color.toArgb())
        runtimeShader.setFloatUniform("size", size.width, size.height)
        runtimeShader.setFloatUniform(
            "radii",
            effectiveRadii
        )
        // The shader receives the exponent derived from the resolved weight, not the weight
        // itself.
        runtimeShader.setFloatUniform("weight", SuperellipseCorner.exponent(resolvedWeight(size)))
        runtimeShader.setFloatUniform("capsuleMix", capsuleMix(size))
        return runtimeShader.asComposeShader()
    }

    /** Soft-capsule blend factor, or -1 to use the lp path. */
    fun capsuleMix(size: Size): Float {
        val resolved = resolvedWeight(size)
        // Returning -1 fails the shader's capsuleMix >= 0 test. The capsule is used only for a
        // resolved weight below 2 on a fully rounded shape.
        if (resolved >= 2f) return -1f
        if (!SoftCapsule.isFullyRounded(cornerRadiiPx, size.width, size.height)) return -1f
        // Shapes whose half short side is under 2px use the lp path.
        if (minOf(size.width, size.height) * 0.5f < 2f) return -1f
        return SoftCapsule.capsuleMix(resolved)
    }

    /** The weight used for the capsule gate and the lp shader exponent. */
    fun resolvedWeight(size: Size): Float = SuperellipseCorner.resolveWeight(
        weight,
        SoftCapsule.isFullyRounded(cornerRadiiPx, size.width, size.height)
    )

    /** Height of the top band covered by the top corners. */
    fun topBandHeightPx(size: Size): Float = maxOf(cornerHeightPx(0, size), cornerHeightPx(1, size))

    /** Height of the bottom band covered by the bottom corners. */
    fun bottomBandHeightPx(size: Size): Float = maxOf(cornerHeightPx(2, size), cornerHeightPx(3, size))

    /** Effective radius of the corner at [index] for the given [size]. */
    fun effectiveCornerPx(index: Int, size: Size): Float {
        // Indices follow topStart, topEnd, bottomEnd, bottomStart.
        val raw = cornerRadiiPx[index]
        return SuperellipseCorner.effectiveRadius(raw, size.width, size.height)
    }

    fun cornerWidthPx(index: Int, size: Size): Float {
        // Outside capsule mode the corner is as wide as its effective radius. In capsule mode a
        // wide shape reaches min(half width, junctionReach(half height)), so 100x40 gives min(50,
        // junctionReach(20)). Otherwise the corner spans half the width.
        if (capsuleMix(size) < 0f) return effectiveCornerPx(index, size)
        val s = minOf(size.width, size.height)
        return if (size.width > size.height) {
            minOf(size.width * 0.5f, SoftCapsule.junctionReach(s * 0.5f))
        } else size.width * 0.5f
    }

    fun cornerHeightPx(index: Int, size: Size): Float {
        // This mirrors cornerWidthPx with the axes swapped.
        if (capsuleMix(size) < 0f) return effectiveCornerPx(index, size)
        val s = minOf(size.width, size.height)
        return if (size.height > size.width) {
            minOf(size.height * 0.5f, SoftCapsule.junctionReach(s * 0.5f))
        } else size.height * 0.5f
    }
}
