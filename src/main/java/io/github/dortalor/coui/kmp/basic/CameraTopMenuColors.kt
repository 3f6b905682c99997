/*
 * Holds the eight colors for the camera top menu bar, its option panel, blur layers and text;
 * equality compares all eight.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class CameraTopMenuColors(
    val containerColor: Color,
    val panelContainerColor: Color,
    val panelBorderColor: Color,
    val blurMixColor: Color,
    val blurBlendColor: Color,
    val titleColor: Color,
    val optionColor: Color,
    val selectedOptionColor: Color,
)
