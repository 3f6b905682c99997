/*
 * Holds the default sizes, counts and colours for a scale bar. The colour set comes from a
 * composable function that remembers one instance for each set of four inputs.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ScaleBarDefaults {
    val Height: Dp = 60.dp
    val TickWidth: Dp = 1.33.dp
    val MediumTickGap: Dp = 14.dp
    val SmallTickGap: Dp = 6.dp
    val DenseCount: Int = 30
    val FadeWidth: Dp = 49.dp

    val TickTop: Dp = 6.dp
    val TickBottom: Dp = 18.dp

    val IndicatorTop: Dp = 0.dp
    val IndicatorBottom: Dp = 24.dp

    /**
     * This value is negative, unlike the other top offsets.
     */
    val ValueBandTop: Dp = (-25).dp
    val ValueBandHeight: Dp = 20.dp
    val ValueTextSize: Dp = 18.dp

    val MajorTickInterval: Int = 2

    /**
     * Because remember is keyed on all four colours, recompositions return the same ScaleBarColors
     * until any of the colours changes.
     */
    @Composable
    fun scaleBarColors(
        majorTickColor: Color = Color.White,
        minorTickColor: Color = Color(0x4DFFFFFF),
        indicatorColor: Color = Color(0xFFFB822A),
        valueColor: Color = Color.White,
    ): ScaleBarColors = remember(majorTickColor, minorTickColor, indicatorColor, valueColor) {
        ScaleBarColors(
            majorTickColor = majorTickColor,
            minorTickColor = minorTickColor,
            indicatorColor = indicatorColor,
            valueColor = valueColor,
        )
    }
}
