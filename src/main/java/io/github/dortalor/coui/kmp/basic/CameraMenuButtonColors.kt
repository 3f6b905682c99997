/*
 * Holds camera menu button colors for plain and selected states, with a top and bottom gradient
 * pair for selection.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CameraMenuButtonColors(
    val containerColor: Color,
    val selectedContainerColor: Color,
    val selectedGradientTopColor: Color,
    val selectedGradientBottomColor: Color,
    val iconColor: Color,
    val selectedIconColor: Color,
    val labelColor: Color,
)
