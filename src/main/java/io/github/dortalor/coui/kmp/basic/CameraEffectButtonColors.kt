/*
 * Groups five button colors; @Immutable lets Compose treat equal instances as unchanged when
 * deciding recomposition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class CameraEffectButtonColors(
    val containerColor: Color,
    val blurMixColor: Color,
    val blurBlendColor: Color,
    val iconColor: Color,
    val selectedIconColor: Color,
)
