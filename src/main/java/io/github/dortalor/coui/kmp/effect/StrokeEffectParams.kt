package io.github.dortalor.coui.kmp.effect

/**
 * 描边效果稳定状态参数。
 */
class StrokeEffectParams(
    val edgeAlpha: Float,
    val edgeWidth: Float,
    val edgeAngle: Float,
    val shadowFadeIn: Float,
    val shadowFadeOut: Float,
    val shadowFadeScale: Float,
)
