/*
 * Supplies default dimensions, a scale factor and a remembered color set as one shared object. The
 * Dp and Float values are constants read directly. cameraEffectButtonColors must be called from
 * composition because it uses remember, which builds one CameraEffectButtonColors and reuses that
 * same instance until any of its five arguments changes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CameraEffectButtonDefaults {
    val Size: Dp = 32.dp
    val IconSize: Dp = 24.dp
    val BlurRadius: Dp = 80.dp
    val HiddenScale: Float = 0.8f

    @Composable
    fun cameraEffectButtonColors(
        containerColor: Color = Color(0x7F000000),
        blurMixColor: Color = Color(0x99262626),
        blurBlendColor: Color = Color(0x66A6A6A6),
        iconColor: Color = Color.White,
        selectedIconColor: Color = Color(0xFFFB822A)
    ): CameraEffectButtonColors = remember(
        containerColor,
        blurMixColor,
        blurBlendColor,
        iconColor,
        selectedIconColor
    ) {
        CameraEffectButtonColors(
            containerColor = containerColor,
            blurMixColor = blurMixColor,
            blurBlendColor = blurBlendColor,
            iconColor = iconColor,
            selectedIconColor = selectedIconColor
        )
    }
}
