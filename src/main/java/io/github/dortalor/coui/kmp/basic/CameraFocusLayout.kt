/*
 * Holds the indicator's geometry: center point, slider x and lock button bounds.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

class CameraFocusLayout(
    val center: Offset,
    val sliderX: Float,
    val lockButton: Rect,
)
