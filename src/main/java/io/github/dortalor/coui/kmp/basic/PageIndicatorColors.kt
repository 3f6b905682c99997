/*
 * Holds the dot color and trace color for a page indicator.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class PageIndicatorColors(
    val dotColor: Color,
    val traceColor: Color,
)
