/*
 * Describes a blur: a pixel radius, a mix colour, and a blend colour paired with a
 * MaterialBlurBlendMode.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.ui.graphics.Color

data class MaterialBlurSpec(
    val blurRadiusPx: Float,
    val mixColor: Color,
    val blendColor: Color,
    val blendMode: MaterialBlurBlendMode,
)
