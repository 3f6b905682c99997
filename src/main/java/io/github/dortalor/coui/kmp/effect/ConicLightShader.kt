/*
 * Holds a runtime shader source that draws a horizontal conic glow, together with the code that
 * fills its uniforms. setUniforms converts the color to 0–255 components, clamps caller values
 * into fixed ranges and packs them with constants into the float4 groups that the source reads
 * back by component. In the shader, the spot sits at a horizontal position set by process along
 * the track. getBloom renders two cones of different spread, and main merges them. Only pixels on
 * the negative-x side of the spot are lit, and that side is mirrored for RTL.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.shader.RuntimeShader

/**
 * Conic light shader source and its uniform setup.
 */
object ConicLightShader {

    const val HORIZONTAL_PADDING = 300f

    const val LIGHT_HEIGHT = 450f

    /**
     * Packed into u_basicParams in the order density, alpha, anti, threshold.
     */
    private const val DENSITY = 3f

    /**
     * Also the upper clamp for alpha1 and alpha2, and a multiplier on each bloom's alpha in the
     * shader.
     */
    private const val ALPHA = 1f

    private const val ANTI = 2f

    private const val THRESHOLD_EPSILON = 0.01f

    private const val THRESHOLD = 0.2f

    private const val BEZIER_THRESHOLD = 0.2f

    /**
     * The falloff constants set the exponents in exp(-radialFalloff * rNorm²) across the cone and
     * exp(-axialFalloff * xp / spotRadius) along it.
     */
    private const val LIGHT_BLEND_MODE = 1f

    private const val RADIAL_FALLOFF = 1f

    private const val AXIAL_FALLOFF = 2f

    /**
     * Used by the shader as the feather width and as the distance unit for axial and height
     * falloff.
     */
    private const val SPOT_RADIUS = 500f

    /**
     * Ramps from 0 to nearly 1 while process goes up to 0.2 and is 1 above it: 0.1 gives 0.1 /
     * 0.21 ≈ 0.476, 0.2 gives ≈ 0.952.
     */
    fun heightScale(process: Float): Float =
        if (process > BEZIER_THRESHOLD) 1f
        else (process / (BEZIER_THRESHOLD + THRESHOLD_EPSILON)).coerceIn(0f, 1f)

    /**
     * The spot's horizontal offset from the area's center is (process - 0.5) * trackLength: with
     * process 0.75 and trackLength 400, the spot sits 100 px right of center. trackLength is
     * floored at 1.
     */
    fun setUniforms(
        shader: RuntimeShader,
        width: Float,
        process: Float,
        trackLength: Float,
        height: Float,
        heightFalloff: Float,
        alpha1: Float,
        alpha2: Float,
        w0: Float,
        coneK: Float,
        secondConeK: Float,
        isRtl: Boolean,
        color: Color,
    ) {
        // Scaled to 0–255 because the shader multiplies colors back down by its TO_POINT constant;
        // the color's alpha is not passed.
        val r = (color.red * 255f).coerceIn(0f, 255f)
        val g = (color.green * 255f).coerceIn(0f, 255f)
        val b = (color.blue * 255f).coerceIn(0f, 255f)

        // Uniform names and component order must match source exactly. The vertical extent is
        // always LIGHT_HEIGHT, so the light's axis sits at 225 px whatever height is passed.
        shader.setFloatUniform("u_resolution", width, LIGHT_HEIGHT)
        // Start and end get the same color, so the shader's mix by heightFactor yields one
        // constant hue.
        shader.setFloatUniform("u_startColor", r, g, b)
        shader.setFloatUniform("u_endColor", r, g, b)
        // height is clamped to 0..2, so with SPOT_RADIUS 500 the full-strength length (maxHeight)
        // is at most 1000 px before the extra exponential fade; heightFalloff is the curve's
        // exponent.
        shader.setFloatUniform(
            "u_progressHeightParams",
            process,
            trackLength.coerceAtLeast(1f),
            height.coerceIn(0f, 2f),
            heightFalloff.coerceIn(0f, 5f),
        )
        shader.setFloatUniform("u_basicParams", DENSITY, ALPHA, ANTI, THRESHOLD)
        // w0 is a fraction of SPOT_RADIUS, so the 0..0.1 clamp limits the cone's base half-width
        // to 50 px.
        shader.setFloatUniform(
            "u_alphaParams",
            alpha1.coerceIn(0f, ALPHA),
            alpha2.coerceIn(0f, ALPHA),
            w0.coerceIn(0f, 0.1f),
            SPOT_RADIUS,
        )
        // Each cone's half-width grows by coneK px per px of distance from the spot, so the 0..1
        // clamp keeps the spread at most 45 degrees.
        shader.setFloatUniform(
            "u_coneParams",
            coneK.coerceIn(0f, 1f),
            secondConeK.coerceIn(0f, 1f),
            AXIAL_FALLOFF,
            RADIAL_FALLOFF,
        )
        // An RTL value of 1 flips the sign of q.x in the shader, which mirrors the lit side.
        shader.setFloatUniform("u_miscParams", LIGHT_BLEND_MODE, if (isRtl) 1f else 0f, 0f, 0f)
    }

    /**
     * main measures each pixel from the center of the u_resolution area, offset by the spot
     * position. It evaluates getBloom once per cone. Colors are added and capped at 1, while
     * alphas combine as the second cone over the first. The result is then shifted toward
     * whichever cone has more alpha, in proportion to their alpha difference. Pixels with q.x at
     * or above 0 are cleared before the result is adjusted for additive blending.
     */
    val source: String =
        """
        uniform float2 u_resolution;
        uniform float3 u_startColor;
        uniform float3 u_endColor;
        // [process, rectWidth, height, heightFalloff]
        uniform float4 u_progressHeightParams;
        // [density, alpha, anti, threshold]
        uniform float4 u_basicParams;
        // [alpha1, alpha2, w0, spotRadius]
        uniform float4 u_alphaParams;
        // [coneK, secondConeK, axialFalloff, radialFalloff]
        uniform float4 u_coneParams;
        // [lightBlendMode, isRtl, reserved, reserved]
        uniform float4 u_miscParams;

        const float TO_POINT = 0.003921;

        float3 blendPlusLighter(float3 base, float3 blend) {
            return min(float3(1.0), base + blend);
        }

        float4 getBloom(float2 q, float coneK, float alpha1) {
            float u_height = u_progressHeightParams.z;
            float u_heightFalloff = u_progressHeightParams.w;
            float u_alpha = u_basicParams.y;
            float w0 = u_alphaParams.z;
            float u_spotRadius = u_alphaParams.w;
            float radialFalloff = u_coneParams.w;
            float axialFalloff = u_coneParams.z;

            float xp = max(-q.x, 0.0);
            float feather = u_spotRadius;
            float w0_px = w0 * feather;

            // Cone width.
            float wCone = coneK * xp + w0_px;
            float w = mix(w0_px, wCone, step(0.0, xp));

            // Edge mask.
            float abs_y = abs(q.y);
            float d = abs_y - w;
            float edgeMask = 1.0 - smoothstep(0.0, feather * 2.0, d);

            // Radial falloff.
            float rNorm = abs_y / (w + 1e-4);
            float radial = exp(-radialFalloff * rNorm * rNorm);

            // Axial falloff, normalized by the spot radius.
            float xpNorm = xp / feather;
            float axial = exp(-axialFalloff * xpNorm);

            // Height falloff.
            float maxHeight = feather * u_height;
            float heightFactor = clamp(xp / (maxHeight + 1e-4), 0.0, 1.0);
            float heightAttenuation = 1.0 - pow(max(heightFactor, 1e-6), u_heightFalloff);
            float cond = step(maxHeight, xp);
            float overDistance = (xp - maxHeight) / feather * cond;
            heightAttenuation *= exp(-overDistance * 3.0);

            // Intensity.
            float intensity = edgeMask * radial * heightAttenuation * axial;
            intensity *= smoothstep(0.0, 0.03 * feather, xp);

            float3 glowColor = mix(u_startColor, u_endColor, heightFactor) * TO_POINT;
            return float4(glowColor * intensity, intensity * alpha1 * u_alpha);
        }

        float max3(float3 v) {
            return max(max(v.r, v.g), v.b);
        }

        // For additive blending: keeps the light energy while guaranteeing rgb <= alpha.
        float4 premulForAdditiveBlend(float4 c) {
            c.rgb = clamp(c.rgb, 0.0, 1.0);
            c.a = clamp(max(c.a, max3(c.rgb)), 0.0, 1.0);
            return c;
        }

        half4 main(float2 fragCoord) {
            float u_process = u_progressHeightParams.x;
            float u_rectWidth = u_progressHeightParams.y;
            float u_alpha1 = u_alphaParams.x;
            float u_alpha2 = u_alphaParams.y;
            float coneK = u_coneParams.x;
            float second_coneK = u_coneParams.y;
            float is_RTL = u_miscParams.y;

            // Pixel position relative to the light source.
            float2 pixelPos = fragCoord - u_resolution * 0.5;
            float spotX = (u_process - 0.5) * u_rectWidth;
            float2 q = pixelPos - float2(spotX, 0.0);

            // RTL mirrors the cone.
            q.x *= 1.0 - 2.0 * is_RTL;

            float4 blend_color = float4(0.0);
            float4 base = getBloom(q, coneK, u_alpha1);
            float4 blend = getBloom(q, second_coneK, u_alpha2);
            blend_color.rgb = blendPlusLighter(base.rgb, blend.rgb);
            blend_color.a = base.a * (1.0 - blend.a) + blend.a;

            float percent = abs(blend.a - base.a) / max(blend_color.a, 1e-6);
            float mix_bg = step(blend.a, base.a) * percent;
            float mix_fg = step(base.a, blend.a) * percent;
            blend_color.rgb = mix(blend_color.rgb, base.rgb, mix_bg);
            blend_color.rgb = mix(blend_color.rgb, blend.rgb, mix_fg);

            float4 final_color = mix(blend_color, float4(0.0), step(0.0, q.x));
            return half4(premulForAdditiveBlend(final_color));
        }
        """.trimIndent()
}
