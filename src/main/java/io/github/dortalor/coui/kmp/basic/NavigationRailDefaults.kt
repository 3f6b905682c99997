package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUITheme

object NavigationRailDefaults {

    val MinWidth = 72.dp
    val VerticalPadding = 24.dp
    val HeaderSpacing = 24.dp
    val MinItemSpacing = 8.dp
    val ItemAreaFraction = 0.4f
    val IconSize = 24.dp
    val IconTextSpacing = 2.dp
    val ItemVerticalPadding = 12.dp
    val LabelFontSize = 10.dp
    val LabelMaxLines = 2
    val ItemMaskCornerRadius = 8.dp
    val ItemMaskHorizontalInset = 4.dp
    val TextOnlyFontSize = 14.sp
    val TextOnlyVerticalPadding = 4.dp

    /**
     * Defaults read COUITheme colors, so this must be called from composition. Any argument can be
     * overridden on its own.
     */
    @Composable
    fun itemColors(
        selectedColor: Color = COUITheme.colorScheme.labelPrimary,
        unselectedColor: Color = COUITheme.colorScheme.labelSecondary,
        pressedColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): NavigationRailItemColors {
        // Keyed on all four colors, so recomposition returns the same NavigationRailItemColors
        // instance until one of them changes.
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
