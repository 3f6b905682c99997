package io.github.dortalor.coui.kmp.effect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Draws the Material surface highlight stroke: an inner shadow and a gradient
 * edge rendered by [ShadowEdgeShader] behind the content. The shadow and edge
 * branches are switched on via `u_shadow` / `u_edge`, and their parameters come
 * from [MaterialStrokeParams], picked per dark/light theme.
 *
 * If runtime shaders are unsupported, the modifier safely degrades to no-op.
 */
@Composable
fun Modifier.materialStroke(
    light: MaterialStrokeParams,
    dark: MaterialStrokeParams,
    topCornerRadius: Dp,
    bottomCornerRadius: Dp,
    enabled: Boolean = true,
    weight: Float = MaterialStrokePresets.CornerWeight,
): Modifier {
    // Disabled skips shader creation and adds no drawing.
    if (!enabled) return this

    // Created once per call site; null when runtime shaders are unsupported, and then the receiver
    // comes back undecorated.
    val shader =
        remember {
            if (isRuntimeShaderSupported()) RuntimeShader(ShadowEdgeShader.source) else null
        } ?: return this

    // Read during composition, so a theme switch recomposes and swaps params.
    val isDark = COUITheme.colorScheme.isDark()
    val params = if (isDark) dark else light

    // Re-runs when size changes. Radii cap at half the shorter side: 24dp at density 2 on a 100x40
    // px box is 48px, capped to 20px.
    return drawWithCache {
        // Shared geometry: size, corner radii clamped to half the shorter side, and corner weight.
        shader.setFloatUniform(
            "u_commonArray",
            ShadowEdgeShader.commonArray(
                width = size.width,
                height = size.height,
                topCornerRadius = topCornerRadius.toPx().coerceAtMost(minOf(size.width, size.height) / 2f),
                bottomCornerRadius = bottomCornerRadius.toPx().coerceAtMost(minOf(size.width, size.height) / 2f),
                weight = weight,
            ),
        )

        // Inner shadow, enabled via u_shadow.
        shader.setFloatUniform("u_shadow", 1f)
        shader.setFloatUniform(
            "u_shadowArray",
            ShadowEdgeShader.shadowArray(
                spec = params.shadow,
                width = size.width,
                height = size.height,
                fadeWidthScale = params.fadeWidthScale,
                fadeAlphaInScale = params.fadeAlphaIn,
                fadeAlphaOutScale = params.fadeAlphaOut,
                density = density,
            ),
        )

        // Edge stroke, enabled via u_edge.
        shader.setFloatUniform("u_edge", 1f)
        shader.setFloatUniform(
            "u_edgeArray",
            ShadowEdgeShader.edgeArray(
                spec = params.edge,
                width = size.width,
                height = size.height,
                lineWidth = params.lineWidth.toPx(),
                lineAlpha = params.lineAlpha,
                lineAngle = params.lineAngle,
                density = density,
            ),
        )

        // Brush is made after every uniform is set; the rect covers the full bounds, leaving the
        // shape to the shader.
        val brush = shader.asBrush()
        onDrawBehind { drawRect(brush) }
    }
}
