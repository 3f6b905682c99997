/*
 * Holds the shared sizes, alpha factors, default colors and vector icons for a camera switch
 * button. The colors factory returns a remembered CameraSwitchButtonColors, while each icon is
 * built once on first read and then reused.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CameraSwitchButtonDefaults {
    val Size: Dp = 40.dp
    val ControlSize: Dp = 48.dp
    val IconSize: Dp = 24.dp
    val CaptureIconSize: Dp = 56.dp
    val BlurRadius: Dp = 80.dp
    val PressedAlpha: Float = 0.5f
    val DisabledAlpha: Float = 0.4f

    /**
     * Wrapping construction in remember keyed by all four colors keeps the same instance across
     * recompositions until one argument changes; the container default 0x7F000000 is black at
     * alpha 127/255, about 50%.
     */
    @Composable
    fun cameraSwitchButtonColors(
        containerColor: Color = Color(0x7F000000),
        blurMixColor: Color = Color(0.15f, 0.15f, 0.15f, 0.60f),
        blurBlendColor: Color = Color(0.65f, 0.65f, 0.65f, 0.40f),
        iconColor: Color = Color.White
    ): CameraSwitchButtonColors = remember(containerColor, blurMixColor, blurBlendColor, iconColor) {
        CameraSwitchButtonColors(
            containerColor = containerColor,
            blurMixColor = blurMixColor,
            blurBlendColor = blurBlendColor,
            iconColor = iconColor
        )
    }

    /**
     * Delegated by lazy, so the vector is built on first access and cached for the object's
     * lifetime; each pair hands one path string and its stroke cap to strokeIcon.
     */
    val SwitchIcon: ImageVector by lazy {
        strokeIcon(
            name = "CameraSwitch",
            "M22.943,11.668L20.29,14.321L17.638,11.668" to StrokeCap.Square,
            "M1.059,12.332L3.711,9.679L6.364,12.332" to StrokeCap.Square,
            "M6.033,6.031C9.329,2.735 14.674,2.735 17.97,6.031C19.954,8.015 20.744,10.741 20.34,13.316" to StrokeCap.Square,
            "M17.969,17.969C14.673,21.265 9.329,21.265 6.032,17.969C4.048,15.985 3.259,13.259 3.663,10.684" to StrokeCap.Square
        )
    }

    val PauseIcon: ImageVector by lazy {
        strokeIcon(
            name = "CameraPause",
            "M8.5,5.875V18.125" to StrokeCap.Square,
            "M15.5,5.875V18.125" to StrokeCap.Square
        )
    }

    val ResumeIcon: ImageVector by lazy {
        strokeIcon(
            name = "CameraResume",
            "M8.158,18.72L18.679,12L8.158,5.28V18.72Z" to StrokeCap.Round
        )
    }

    /**
     * Built directly rather than through strokeIcon because it is a white filled path; the 56-unit
     * viewport equals CaptureIconSize of 56.dp, so one path unit maps to one dp.
     */
    val CaptureIcon: ImageVector by lazy {
        ImageVector.Builder(
            name = "CameraCapture",
            defaultWidth = CaptureIconSize,
            defaultHeight = CaptureIconSize,
            viewportWidth = 56f,
            viewportHeight = 56f
        ).addPath(
            pathData = addPathNodes("M28,4C41.255,4 52,14.745 52,28C52,41.255 41.255,52 28,52C14.745,52 4,41.255 4,28C4,14.745 14.745,4 28,4ZM28,6.909C16.352,6.909 6.909,16.352 6.909,28C6.909,39.648 16.352,49.091 28,49.091C39.648,49.091 49.091,39.648 49.091,28C49.091,16.352 39.648,6.909 28,6.909ZM28,8.5C38.77,8.5 47.5,17.23 47.5,28C47.5,38.77 38.77,47.5 28,47.5C17.23,47.5 8.5,38.77 8.5,28C8.5,17.23 17.23,8.5 28,8.5Z"),
            fill = SolidColor(Color.White)
        ).build()
    }
}
