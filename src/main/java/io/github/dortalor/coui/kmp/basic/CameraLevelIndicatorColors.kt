/*
 * Holds the five colors for the camera level indicator, built by CameraLevelIndicatorDefaults.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CameraLevelIndicatorColors(
    val lineColor: Color,
    val levelColor: Color,
    val targetCrossColor: Color,
    val outlineColor: Color,
    val centerMarkColor: Color,
)
