/*
 * Gathers fixed sizes for icon and toolbar text buttons, plus the anchor size and offsets of a
 * red-dot badge in its plain, small-number, number and big-number forms. It also has a composable
 * that builds the toolbar text button color pair from COUITheme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

object IconButtonDefaults {
    val MinWidth = 40.dp
    val MinHeight = 40.dp
    val CornerRadius = 20.dp
    val TextButtonMinWidth = 60.dp
    val TextButtonMaxWidth = 104.dp
    val TextButtonInsideMargin = PaddingValues(horizontal = 12.dp)
    val TextButtonTextSize = 14.dp
    val RedDotAnchorSize = 24.dp
    val RedDotHorizontalOffset = 1.dp
    val RedDotVerticalOffset = 1.dp
    val RedDotWithSmallNumberHorizontalOffset = 6.dp
    val RedDotWithNumberHorizontalOffset = 8.dp
    val RedDotWithBigNumberHorizontalOffset = 9.dp
    val RedDotWithNumberVerticalOffset = 5.dp

    /**
     * Defaults come from the theme's primary and disabledNeutral colors. Because remember is keyed
     * on both colors, the same object is returned until either one changes.
     */
    @Composable
    fun toolbarTextButtonColors(
        contentColor: Color = COUITheme.colorScheme.primary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): ToolbarTextButtonColors = remember(contentColor, disabledContentColor) {
        ToolbarTextButtonColors(contentColor, disabledContentColor)
    }
}
