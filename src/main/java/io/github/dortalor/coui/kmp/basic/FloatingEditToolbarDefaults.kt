/*
 * Collects the dimension and color defaults for the floating edit toolbar. Shadow elevation,
 * container color and backdrop spec all delegate to the floating navigation bar defaults, so
 * changing them there changes the toolbar too.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

object FloatingEditToolbarDefaults {
    val cornerRadius: Dp = COUIRoundCorner.full
    val minHeight: Dp = 88.dp

    /**
     * Width thresholds in dp; the Compact, Medium and Expanded paddings and heights below are
     * named after the ranges these bound.
     */
    val compactWidthBreakpoint: Dp = 600.dp
    val expandedWidthBreakpoint: Dp = 840.dp

    val horizontalOutSidePaddingCompact: Dp = 16.dp
    val horizontalOutSidePaddingMedium: Dp = 24.dp
    val horizontalOutSidePaddingExpanded: Dp = 40.dp

    val heightCompact: Dp = 56.dp
    val heightMediumLarge: Dp = 44.dp

    val innerPaddingVertical: Dp = 12.dp
    val innerPaddingHorizontal: Dp = 10.dp
    val itemSpacing: Dp = 8.dp
    /**
     * Each Vertical and Horizontal pair gives the same metric for the two item orientations.
     */
    val itemMaxWidthVertical: Dp = 70.dp
    val itemMaxWidthHorizontal: Dp = 98.dp
    val singleItemWidthVertical: Dp = 148.dp
    val singleItemWidthHorizontal: Dp = 152.dp
    val itemHeightVertical: Dp = 48.dp
    val itemHeightHorizontal: Dp = 40.dp

    val iconSize: Dp = 24.dp
    val iconTopPadding: Dp = 4.dp
    val labelTopSpacing: Dp = 2.dp
    val iconLabelSpacingHorizontal: Dp = 4.dp
    /**
     * Label text sizes are Dp rather than sp, so they must be converted before use as a font size.
     */
    val labelTextSizeVertical: Dp = 10.dp
    val labelTextSizeHorizontal: Dp = 14.dp

    val shadowElevation: Dp = FloatingNavigationBarDefaults.shadowElevation

    @Composable
    fun color(): Color = FloatingNavigationBarDefaults.color()

    fun backdropSpec(isDark: Boolean): MaterialBackdropSpec {
        return FloatingNavigationBarDefaults.backdropSpec(isDark)
    }

    /**
     * Remembered on both colors, so recomposition returns the same instance until either changes;
     * the defaults come from the current theme.
     */
    @Composable
    fun itemColors(
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.labelTertiary,
    ): FloatingEditToolbarColors = remember(contentColor, disabledContentColor) {
        FloatingEditToolbarColors(
            contentColor = contentColor,
            disabledContentColor = disabledContentColor,
        )
    }
}
