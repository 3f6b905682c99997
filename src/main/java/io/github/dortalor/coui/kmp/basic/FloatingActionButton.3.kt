package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.effect.ShadowEdgePresets
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.effect.SpotLightType
import io.github.dortalor.coui.kmp.effect.StrokeEffectParams
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import kotlin.math.min

/**
 * Draws the circular inner shadow and gradient edge of the button behind its content, using two
 * shader passes that share the same uniforms.
 */
@Composable
private fun Modifier.fabMaterialStroke(isDark: Boolean, enabled: Boolean): Modifier {
    val shader = remember { RuntimeShader(ShadowEdgeShader.source) }
    val edgePass = remember { RuntimeShader(ShadowEdgeShader.source) }
    val params = fabStrokeParams(isDark, enabled)
    // Keyed on params, so a theme or enabled change rebuilds the cache. Within one key,
    // drawWithCache reruns this block only when the size changes.
    val buildCache: CacheDrawScope.() -> DrawResult = remember(shader, edgePass, params) {
        {
            // Half the shorter side, e.g. 56×56 px gives 28.
            val radius = min(size.width, size.height) / 2f
            // Both passes get identical uniforms before they are split.
            for (pass in listOf(shader, edgePass)) {
                pass.setFloatUniform(
                    "u_commonArray",
                    ShadowEdgeShader.commonArray(size.width, size.height, radius, FabCornerWeight),
                )
                pass.setFloatUniform("u_shadow", 1f)
                pass.setFloatUniform(
                    "u_shadowArray",
                    ShadowEdgeShader.shadowArray(
                        ShadowEdgePresets.circleShadow,
                        size.width,
                        size.height,
                        params.shadowFadeScale,
                        params.shadowFadeIn,
                        params.shadowFadeOut,
                        density,
                    ),
                )
                pass.setFloatUniform("u_edge", 1f)
                pass.setFloatUniform(
                    "u_edgeArray",
                    ShadowEdgeShader.edgeArray(
                        ShadowEdgePresets.circleEdge,
                        size.width,
                        size.height,
                        Dp(params.edgeWidth).toPx(),
                        params.edgeAlpha,
                        params.edgeAngle,
                        density,
                    ),
                )
            }
            // Runs after every uniform is set on both passes.
            splitFrameworkStroke(shader, edgePass)
            val shadowBrush = shader.asBrush()
            val edgeBrush = edgePass.asBrush()
            onDrawWithContent {
                // Order matters: shadow first, then the edge blended over it, and the content
                // drawn on top of both.
                drawRect(shadowBrush)
                drawRect(edgeBrush, blendMode = frameworkEdgeBlendMode)
                drawContent()
            }
        }
    }
    return drawWithCache(buildCache)
}

/**
 * Draws the press spot light over the content while its glow progress is above zero.
 */
private fun Modifier.fabSpotLight(
    shader: RuntimeShader,
    spotLight: SpotLightState,
    isDark: Boolean,
): Modifier = drawWithContent {
    drawContent()
    val glow = spotLight.progress.value
    // Skips the shader work when the light is off, and for any non-positive progress.
    if (glow <= 0f) return@drawWithContent
    val light: Offset = spotLight.position.value
    val type = SpotLightType.OpaqueSmall1
    SpotLightShader.setUniforms(
        shader,
        light.x,
        light.y,
        SpotLightShader.radius(glow, spotLight.extinguishing, type.endRadius),
        type.endIntensity(isDark) * glow,
    )
    drawRect(shader.asBrush(), blendMode = type.blendMode(isDark))
}

/**
 * Picks the stroke parameters for the enabled state, or the light/dark disabled variant.
 */
fun fabStrokeParams(isDark: Boolean, enabled: Boolean): StrokeEffectParams =
    if (enabled) FabStroke else if (isDark) FabStrokeDisabledDark else FabStrokeDisabledLight

/**
 * Builds the two-layer backdrop of the button: the fill blended normally and a white overlay layer.
 */
fun fabBackdropSpec(
    isDark: Boolean,
    enabled: Boolean,
    fill: Color,
    disabledFill: Color,
    themeFill: Boolean,
): MaterialBackdropSpec {
    // Only the alpha differs: 0x1A (26/255) for light enabled, and 0x19 (25/255) otherwise.
    val layer2 = Color(if (enabled && !isDark) 0x1AFFFFFF else 0x19FFFFFF)
    val layer1 = if (!themeFill) {
        if (enabled) fill else disabledFill
    } else if (enabled) {
        // 230/255 ≈ 0.902 in dark and 229/255 ≈ 0.898 in light.
        fill.copy(alpha = (if (isDark) 230f else 229f) / 255f)
    } else {
        // 77/255.
        fill.copy(alpha = 0.3019608f)
    }
    return MaterialBackdropSpec(10f, layer1, BlendMode.SrcOver, layer2, BlendMode.Overlay)
}

/**
 * Vertical offset of the shadow cast by an elevated button from a point light; zero when the button
 * is not elevated or the light is not above it.
 */
fun fabSpotShadowOffsetY(centerY: Float, elevation: Float, lightY: Float, lightZ: Float): Float {
    // The guard keeps the denominator positive. If the light were at or below the button's height,
    // the projection would divide by zero or flip sign.
    if (elevation <= 0f || lightZ <= elevation) return 0f
    // This is similar triangles. For example, centerY 100, lightY 0, elevation 6 and lightZ 600
    // give 100 * 6 / 594 ≈ 1.01 px, pushed away from the light.
    return (centerY - lightY) * elevation / (lightZ - elevation)
}

/**
 * Remembers a scroll state that hides the button while scrolling and shows it again after
 * [autoShowDelayMillis].
 */
@Composable
fun rememberFloatingActionButtonScrollState(
    autoShowDelayMillis: Long = FloatingActionButtonDefaults.autoShowDelayMillis,
): FloatingActionButtonScrollState {
    val scope = rememberCoroutineScope()
    // A new delay builds a fresh state, so the previous state's hidden or shown status is dropped.
    return remember(scope, autoShowDelayMillis) {
        FloatingActionButtonScrollState(scope, autoShowDelayMillis)
    }
}
