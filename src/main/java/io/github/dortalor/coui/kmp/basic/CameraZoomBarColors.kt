/*
 * Groups the eight colors used to paint a zoom bar; as a data class it compares by value, so two
 * instances with the same colors are equal.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CameraZoomBarColors(
    val trackColor: Color,
    val trackShadowColor: Color,
    val highlightColor: Color,
    val thumbColor: Color,
    val contentColor: Color,
    val contentOutlineColor: Color,
    val buttonIconColor: Color,
    val buttonShadowColor: Color,
)
