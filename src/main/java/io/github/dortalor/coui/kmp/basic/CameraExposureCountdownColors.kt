/*
 * Bundles a content color and a shadow color, compared by value.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CameraExposureCountdownColors(
    val contentColor: Color,
    val shadowColor: Color
)
