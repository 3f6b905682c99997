package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * Colors of [ExposureBar]: the plain container and its border (used without a blur provider),
 * the blur tints (used with one), the reset button and the scale bar inside.
 */
data class ExposureBarColors(
    val containerColor: Color,
    val borderColor: Color,
    val blurMixColor: Color,
    val blurBlendColor: Color,
    val resetButtonColor: Color,
    val resetIconColor: Color,
    val scaleBarColors: ScaleBarColors,
)
