/*
 * Holds the fixed sizes for the camera mode bar and builds its color set. The dimensions are plain
 * constants. cameraModeBarColors is composable so that it can remember one CameraModeBarColors
 * instance for each combination of its six color arguments.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object CameraModeBarDefaults {

    val Height = 40.dp
    val CapsuleHeight = 34.dp
    val CapsulePadding = 16.dp
    val CapsuleMaxWidth = 198.dp

    val ItemGap = 32.dp
    val TextSize = 13.dp
    val MaxFontScale = 1.35f

    val TextStrokeWidth = 0.33f.dp

    val EdgeFadeWidth = 72.dp

    val HighlightStartDistance = 40.dp
    val HighlightEndDistance = 15.dp

    val TouchExtension = 8.dp

    val BlurRadius = 80.dp

    /**
     * remember is keyed on every argument, so recomposing with equal colors returns the same
     * instance, and a change to any one color builds a new one.
     */
    @Composable
    fun cameraModeBarColors(
        textColor: Color = Color.White,
        selectedTextColor: Color = Color(0xFFFB822A),
        textStrokeColor: Color = Color(0x66000000),
        capsuleColor: Color = Color(0x1EFFFFFF),
        blurMixColor: Color = Color(0.302f, 0.302f, 0.302f, 0.6f),
        blurBlendColor: Color = Color(0.15f, 0.15f, 0.15f, 0.15f)
    ): CameraModeBarColors = remember(
        textColor,
        selectedTextColor,
        textStrokeColor,
        capsuleColor,
        blurMixColor,
        blurBlendColor
    ) {
        CameraModeBarColors(
            textColor = textColor,
            selectedTextColor = selectedTextColor,
            textStrokeColor = textStrokeColor,
            capsuleColor = capsuleColor,
            blurMixColor = blurMixColor,
            blurBlendColor = blurBlendColor
        )
    }
}
