/*
 * Supplies default stroke widths, a fade duration in milliseconds and a color pair for the camera
 * grid overlay.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CameraGridOverlayDefaults {
    val LineWidth: Dp = 0.66f.dp
    val OutlineWidth: Dp = 0.33f.dp
    val FadeDurationMillis: Int = 310

    @Composable
    fun cameraGridOverlayColors(
        lineColor: Color = Color(0x80FFFFFF),
        outlineColor: Color = Color(0x4D000000),
    ): CameraGridOverlayColors = remember(lineColor, outlineColor) {
        CameraGridOverlayColors(lineColor = lineColor, outlineColor = outlineColor)
    }
}
