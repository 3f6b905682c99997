/*
 * Paints only the bridge that merges two capsule rectangles into one blob, using a runtime shader
 * that smooth-min blends their signed distances. drawNeck gives each filter the shader at the same
 * index. It sets both rectangles, the blend width and a premultiplied color on that shader, then
 * fills the whole draw area with it under the filter's blend mode.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush

object SearchBarMetaballShader {

    /**
     * With equal distances d the blend gives d minus 6.25, so two capsules whose gap is under
     * about 13.5 px at the midpoint get a bridge.
     */
    val BlendStrengthPx = 25f

    /**
     * sdCapsuleRect returns the signed distance to a round rectangle whose corner radius equals half of the
     * shorter side.
     */
    val source = """
uniform float4 u_rect1;
uniform float4 u_rect2;
uniform float u_k;
uniform half4 u_color;

float sdCapsuleRect(float2 p, float4 r) {
    float2 c = (r.xy + r.zw) * 0.5;
    float2 hs = (r.zw - r.xy) * 0.5;
    float radius = min(hs.x, hs.y);
    float2 q = abs(p - c) - hs + radius;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;
}

half4 main(float2 p) {
    float d1 = sdCapsuleRect(p, u_rect1);
    float d2 = sdCapsuleRect(p, u_rect2);
    float h = clamp(0.5 + 0.5 * (d1 - d2) / u_k, 0.0, 1.0);
    float blended = mix(d1, d2, h) - u_k * h * (1.0 - h);
    float neck = clamp(0.5 - blended, 0.0, 1.0) * clamp(min(d1, d2) + 0.5, 0.0, 1.0);
    return u_color * half(neck);
}
""".trimIndent()

    fun DrawScope.drawNeck(
        shaders: List<RuntimeShader>,
        capsule: Rect,
        action: Rect,
        alpha: Float,
        filters: List<Pair<Color, BlendMode>>?,
        fallback: Color,
    ) {
        if (alpha <= 0f || capsule.isEmpty || action.isEmpty) return
        // Build default filters if none provided
        val effectiveFilters = filters ?: listOf(fallback to BlendMode.SrcOver)
        for ((i, pair) in effectiveFilters.withIndex()) {
            val (color, blendMode) = pair
            // A filter with no shader at its index ends drawing, so any later filters are skipped
            // too.
            val rt = shaders.getOrNull(i) ?: return
            rt.setFloatUniform("u_rect1", capsule.left, capsule.top, capsule.right, capsule.bottom)
            rt.setFloatUniform("u_rect2", action.left, action.top, action.right, action.bottom)
            rt.setFloatUniform("u_k", BlendStrengthPx)
            // The color is premultiplied by its own alpha times the fade, since the shader only
            // scales u_color by coverage.
            val a = color.alpha * alpha
            rt.setFloatUniform("u_color", color.red * a, color.green * a, color.blue * a, a)
            // The neck value is zero inside either capsule, so this full-area rect paints only the
            // joining region.
            drawRect(brush = rt.asBrush(), blendMode = blendMode)
        }
    }

}
