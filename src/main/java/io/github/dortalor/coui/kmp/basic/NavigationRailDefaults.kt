/*
 * Holds shared sizes and default colors for navigation rail items. itemColors builds a
 * NavigationRailItemColors from the theme's label colors, and keeps the same instance across
 * recompositions until one of its four colors changes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUITheme

object NavigationRailDefaults {

    val minWidth = 72.dp
    val verticalPadding = 24.dp
    val headerSpacing = 24.dp
    val minItemSpacing = 8.dp
    val itemAreaFraction = 0.4f
    val IconSize = 24.dp
    val iconTextSpacing = 2.dp
    val itemVerticalPadding = 12.dp
    val labelFontSize = 10.dp
    val labelMaxLines = 2
    val itemMaskCornerRadius = 8.dp
    val itemMaskHorizontalInset = 4.dp
    val textOnlyFontSize = 14.sp
    val textOnlyVerticalPadding = 4.dp

    @Composable
    fun itemColors(
        selectedColor: Color = COUITheme.colorScheme.labelPrimary,
        unselectedColor: Color = COUITheme.colorScheme.labelSecondary,
        pressedColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): NavigationRailItemColors {
        // The four colors are the keys, so a caller passing the same colors gets the same object
        // back. A theme switch that changes any default color yields a new one.
        return remember(
            selectedColor,
            unselectedColor,
            pressedColor,
            disabledColor,
        ) {
            NavigationRailItemColors(
                selectedColor = selectedColor,
                unselectedColor = unselectedColor,
                pressedColor = pressedColor,
                disabledColor = disabledColor,
            )
        }
    }
}
