/*
 * Holds the seven colors a camera hint uses as one immutable value with structural equality and
 * copy.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CameraHintColors(
    val textColor: Color,
    val darkContainerColor: Color,
    val lightContainerColor: Color,
    val textShadowColor: Color,
    val blurFillColor: Color,
    val blurMixColor: Color,
    val blurBlendColor: Color,
)
