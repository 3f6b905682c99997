/*
 * Holds the fixed sizes and disabled alpha for camera menu buttons, and builds their color set
 * from defaults that callers can override.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CameraMenuButtonDefaults {
    val Size: Dp = 54.dp
    val CornerRadius: Dp = 30.dp
    val IconSize: Dp = 24.dp
    val GradientHeight: Dp = 54.dp
    val ColorfulBorderWidth: Dp = 1.dp
    val LabelTextSize: Dp = 10.dp
    val LabelSpacing: Dp = 4.dp
    val DisabledAlpha: Float = 0.3f

    /**
     * remember is keyed on all seven colors, so recompositions with the same arguments get back
     * the same cached instance, and changing any one argument builds a new one.
     */
    @Composable
    fun cameraMenuButtonColors(
        containerColor: Color = Color(0x1AFFFFFF),
        selectedContainerColor: Color = Color(0xFFFB822A),
        selectedGradientTopColor: Color = Color(0xFFFF6B00),
        selectedGradientBottomColor: Color = Color(0xFFFF932D),
        iconColor: Color = Color.White,
        selectedIconColor: Color = Color.Black,
        labelColor: Color = Color.White,
    ): CameraMenuButtonColors = remember(
        containerColor,
        selectedContainerColor,
        selectedGradientTopColor,
        selectedGradientBottomColor,
        iconColor,
        selectedIconColor,
        labelColor,
    ) {
        CameraMenuButtonColors(
            containerColor = containerColor,
            selectedContainerColor = selectedContainerColor,
            selectedGradientTopColor = selectedGradientTopColor,
            selectedGradientBottomColor = selectedGradientBottomColor,
            iconColor = iconColor,
            selectedIconColor = selectedIconColor,
            labelColor = labelColor,
        )
    }
}
