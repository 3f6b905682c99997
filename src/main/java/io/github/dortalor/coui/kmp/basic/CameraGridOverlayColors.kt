/*
 * Pairs the grid's line color with the color of its outline.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CameraGridOverlayColors(val lineColor: Color, val outlineColor: Color)
