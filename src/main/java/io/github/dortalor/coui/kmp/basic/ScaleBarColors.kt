/*
 * Groups the colors for a scale bar's major and minor ticks, its indicator and its value.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class ScaleBarColors internal constructor(
    val majorTickColor: Color,
    val minorTickColor: Color,
    val indicatorColor: Color,
    val valueColor: Color,
)
