/*
 * Groups fixed sizes, timings, stroke settings and gradient colors for a camera hint. It also
 * builds a CameraHintColors through a composable factory whose defaults each caller can override
 * one color at a time.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CameraHintDefaults {
    val TextSize: Dp = 12.dp
    val MinHeight: Dp = 24.dp
    val CornerRadius: Dp = 4.dp
    val HorizontalPadding: Dp = 6.dp
    val VerticalPadding: Dp = 4.dp
    val LineSpacingExtra: Dp = 4.dp
    val MaxWidth: Dp = 322.dp
    val BlurRadius: Dp = 80.dp
    /**
     * ShowDuration and HideDuration are Int values, while AutoHideMillis is a Long.
     */
    val ShowDuration: Int = 250
    val HideDuration: Int = 100
    val AutoHideMillis: Long = 3000L
    val TextStrokeWidth: Dp = 0.333.dp
    val TextStrokeColor: Color = Color(0x66000000)
    val OutlinedTextSize: Dp = 12.dp

    /**
     * Must be called from composition. The result is remembered with all seven arguments as keys,
     * so recomposition reuses the same instance until any one color changes.
     */
    @Composable
    fun cameraHintColors(
        textColor: Color = Color.White,
        darkContainerColor: Color = Color(0x7F000000),
        lightContainerColor: Color = Color(0x33FFFFFF),
        textShadowColor: Color = Color(0xB3000000),
        blurFillColor: Color = Color(0x33A6A6A6),
        blurMixColor: Color = Color(0.302f, 0.302f, 0.302f, 0.6f),
        blurBlendColor: Color = Color(0.15f, 0.15f, 0.15f, 0.15f)
    ): CameraHintColors = remember(
        textColor, darkContainerColor, lightContainerColor, textShadowColor, 
        blurFillColor, blurMixColor, blurBlendColor
    ) {
        CameraHintColors(
            textColor = textColor,
            darkContainerColor = darkContainerColor,
            lightContainerColor = lightContainerColor,
            textShadowColor = textShadowColor,
            blurFillColor = blurFillColor,
            blurMixColor = blurMixColor,
            blurBlendColor = blurBlendColor
        )
    }

    /**
     * Three colors, each with full alpha 0xFF, kept in list order.
     */
    val GuideGradientColors: List<Color> = listOf(
        Color(0xFFECECEC),
        Color(0xFFE987AB),
        Color(0xFF6687F9)
    )
}
