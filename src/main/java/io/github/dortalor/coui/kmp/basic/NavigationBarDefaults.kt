package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Shared sizes and animation timings for the navigation bar; the plain Int values are durations in
 * milliseconds.
 */
object NavigationBarDefaults {
    /**
     * Reads COUITheme, so it can only be called during composition.
     */
    @Composable
    fun color(): Color = COUITheme.colorScheme.bar
    val ItemHeight: Dp = 56.dp
    val HorizontalPadding: Dp = 12.dp
    val HorizontalPaddingWide = 44.dp
    val WideLayoutBreakpoint = 600.dp
    val IconLabelSpacingWide = 8.dp
    val LabelFontSizeWide = 14.dp
    val ItemHorizontalPadding = 2.dp
    val IconSize = 24.dp
    val IconTopPadding = 9.dp
    val LabelBottomPadding = 7.dp
    val LabelFontSize = 10.dp
    val TextFontSize = 14.dp
    val IconFadeDurationMillis = 180
    val HideDurationMillis = 200
    val ShowDurationMillis = 250
    val MenuExitDurationMillis = 100
    val MenuEnterFadeDurationMillis = 100
    val MenuEnterDurationMillis = 350
    val ItemMaskCornerRadius = 8.dp
    val BadgeDotOffset = 1.dp
    val BadgeNumberHorizontalOffset = 8.dp
    val BadgeNumberVerticalOffset = 5.dp
}
