/*
 * Holds what resolve returns: Remeasure mode uses contentWidth, and Padding mode uses both
 * paddings.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.unit.Dp

data class PercentWidthResult(
    val contentWidth: Dp,
    val startPadding: Dp,
    val endPadding: Dp,
)
