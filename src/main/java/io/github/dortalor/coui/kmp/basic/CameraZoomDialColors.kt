/*
 * Holds the six colors a zoom dial draws with, grouped into one immutable value.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CameraZoomDialColors(
    val containerColor: Color,
    val borderColor: Color,
    val tickColor: Color,
    val labelColor: Color,
    val indicatorColor: Color,
    val valueColor: Color
)
