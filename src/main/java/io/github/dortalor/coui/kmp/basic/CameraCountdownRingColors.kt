/*
 * Pairs a ring's track color with its progress color, compared by value.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CameraCountdownRingColors(
    val trackColor: Color,
    val progressColor: Color,
)
