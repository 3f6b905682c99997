/*
 * Supplies default dot sizes and spacing for a page indicator, and builds a PageIndicatorColors
 * from theme label colors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object PageIndicatorDefaults {
    val dotSize: Dp = 6.dp

    val mediumDotSize: Dp = 4.5.dp

    val smallDotSize: Dp = 2.5.dp

    val dotSpacing: Dp = 3.dp

    @Composable
    fun colors(
        dotColor: Color = COUITheme.colorScheme.labelTertiary,
        traceColor: Color = COUITheme.colorScheme.labelPrimary,
    ): PageIndicatorColors =
        remember(dotColor, traceColor) {
            PageIndicatorColors(
                dotColor = dotColor,
                traceColor = traceColor,
            )
        }
}
