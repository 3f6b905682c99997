/*
 * Value object for a blurred backdrop: a pixel blur radius and two colour layers, each paired with
 * its blend mode.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color

data class MaterialBackdropSpec(
    val blurRadiusPx: Float,
    val layer1: Color,
    val mode1: BlendMode,
    val layer2: Color,
    val mode2: BlendMode,
)
