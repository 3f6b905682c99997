package io.github.dortalor.coui.kmp.basic

import io.github.dortalor.coui.kmp.shader.RuntimeShader

/**
 * The effects applied when drawing the slider track.
 */
internal data class SliderTrackEffects(
    val motion: SliderMotionState,
    val glass: Boolean,
    val spotLightShader: RuntimeShader?,
    val isDark: Boolean,
    val containerHeight: Int,
)
