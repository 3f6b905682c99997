package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * Color scheme of the intent slider.
 */
data class IntentSliderColors(
    val backgroundColor: Color,
    val progressColor: Color,
    val secondaryProgressColor: Color,
    val thumbColor: Color,
    val thumbShadowColor: Color,
    val conicLightColor: Color = IntentSliderDefaults.conicLightColor
)
