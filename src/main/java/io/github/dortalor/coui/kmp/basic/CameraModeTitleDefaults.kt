/*
 * Holds fixed sizes, marquee timing, a pressed alpha and default colors for a camera mode title,
 * and builds a CameraModeTitleColors from five colors. The builder is composable and remembers its
 * result keyed on all five colors, so recompositions reuse one instance until any of them changes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CameraModeTitleDefaults {

    val Height: Dp = 36.dp

    val CapsuleHeight: Dp = 34.dp

    val TextSize: Dp = 14.dp

    val TextStartPadding: Dp = 16.dp

    val TextMaxWidth: Dp = 198.dp

    val FadingEdgeLength: Dp = 16.dp

    val MarqueeVelocity: Dp = 30.dp

    val MarqueeDelayMillis: Int = 1200

    val IconSpacing: Dp = 4.dp

    val IconEndPadding: Dp = 12.dp

    val IconSize: Dp = 16.dp

    val PressedAlpha: Float = 0.5f

    /**
     * Text and icon share one default color, but each is a separate remember key, so changing only
     * one still produces a new instance.
     */
    @Composable
    fun cameraModeTitleColors(
        textColor: Color = Color(0xFFFB822A),
        iconColor: Color = Color(0xFFFB822A),
        containerColor: Color = Color(0x80000000),
        blurMixColor: Color = Color(red = 0.302f, green = 0.302f, blue = 0.302f, alpha = 0.60f),
        blurBlendColor: Color = Color(red = 0.150f, green = 0.150f, blue = 0.150f, alpha = 0.15f),
    ): CameraModeTitleColors = remember(
        textColor,
        iconColor,
        containerColor,
        blurMixColor,
        blurBlendColor,
    ) {
        CameraModeTitleColors(
            textColor = textColor,
            iconColor = iconColor,
            containerColor = containerColor,
            blurMixColor = blurMixColor,
            blurBlendColor = blurBlendColor,
        )
    }
}
