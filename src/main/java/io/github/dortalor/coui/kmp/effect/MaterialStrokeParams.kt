package io.github.dortalor.coui.kmp.effect

import androidx.compose.ui.unit.Dp

/**
 * Dark/light parameter set for [materialStroke].
 */
class MaterialStrokeParams(
    val edge: GradientStrokeSpec,
    val shadow: InnerShadowSpec,
    // Edge line geometry
    val lineWidth: Dp,
    val lineAlpha: Float,
    val lineAngle: Float,
    // Inner-shadow fade envelope
    val fadeWidthScale: Float,
    val fadeAlphaIn: Float,
    val fadeAlphaOut: Float,
)
