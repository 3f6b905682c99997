/*
 * Holds fixed sizes and text spacings for the progress indicator, plus a text color taken from the
 * current theme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object CompProgressIndicatorDefaults {
    val largeSize: Dp = 26.dp
    val smallSize: Dp = 14.dp
    val horizontalTextSpacing: Dp = 4.dp
    val largeVerticalTextSpacing: Dp = 16.dp
    val smallVerticalTextSpacing: Dp = 12.dp
    val verticalTextBottomMargin: Dp = 4.dp
    val verticalTextMinWidth: Dp = 40.dp

    /**
     * Must be called from composition because it reads the current COUITheme color scheme.
     */
    @Composable
    fun textColor(): Color = COUITheme.colorScheme.labelSecondary
}
