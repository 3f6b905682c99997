/*
 * Groups five colors into one value, compared and copied as a data class.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CameraFocusIndicatorColors(
    val indicatorColor: Color,
    val lockedColor: Color,
    val outlineColor: Color,
    val labelColor: Color,
    val labelShadowColor: Color,
)
