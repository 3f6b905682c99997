package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/** Camera shutter color roles. */
data class CameraShutterColors(
    val containerColor: Color,
    val blurMixColor: Color,
    val blurBlendColor: Color,
    val ringTopColor: Color,
    val ringBottomColor: Color,
    val ringOutlineColor: Color,
    val photoTopColor: Color,
    val photoBottomColor: Color,
    val videoColor: Color,
    val haloColor: Color,
    val progressColor: Color,
    val loadingColor: Color,
    val timerLabelColor: Color,
    val timerLabelShadowColor: Color,
)
