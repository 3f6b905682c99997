/*
 * Default dimensions, timings, scale and alpha factors for a camera thumbnail, plus a factory that
 * returns remembered CameraThumbnailColors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CameraThumbnailDefaults {
    val Size: Dp = 40.dp
    val CornerRadius: Dp = 6.dp
    val RetroCornerRadius: Dp = 4.dp
    val StrokeWidth: Dp = 0.67.dp
    val TransitionDuration: Int = 350
    val VisibilityDuration: Int = 200
    val RotationMillisPer270: Int = 1000
    val HiddenScale: Float = 0.8f
    val PressedAlpha: Float = 0.5f
    val DisabledAlpha: Float = 0.4f

    /**
     * Keyed remember returns the same instance until either color changes; the stroke default
     * 0x1AFFFFFF is white at alpha 26/255, about 10%.
     */
    @Composable
    fun cameraThumbnailColors(
        placeholderColor: Color = Color(0xFF262626),
        strokeColor: Color = Color(0x1AFFFFFF)
    ): CameraThumbnailColors = remember(placeholderColor, strokeColor) {
        CameraThumbnailColors(
            placeholderColor = placeholderColor,
            strokeColor = strokeColor
        )
    }
}
