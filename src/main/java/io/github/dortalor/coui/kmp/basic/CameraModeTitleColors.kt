/*
 * Immutable color set for the camera mode title, which only this module can construct.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CameraModeTitleColors internal constructor(
    val textColor: Color,
    val iconColor: Color,
    val containerColor: Color,
    val blurMixColor: Color,
    val blurBlendColor: Color
)
