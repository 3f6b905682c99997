package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Sizes and spacings shared by the indicator types.
 */
object CompProgressIndicatorDefaults {
    val LargeSize: Dp = 26.dp
    val SmallSize: Dp = 14.dp
    val HorizontalTextSpacing: Dp = 4.dp
    val LargeVerticalTextSpacing: Dp = 16.dp
    val SmallVerticalTextSpacing: Dp = 12.dp
    val VerticalTextBottomMargin: Dp = 4.dp
    val VerticalTextMinWidth: Dp = 40.dp

    /**
     * Composable because it reads the current theme colours.
     */
    @Composable
    fun textColor(): Color = COUITheme.colorScheme.labelSecondary
}
