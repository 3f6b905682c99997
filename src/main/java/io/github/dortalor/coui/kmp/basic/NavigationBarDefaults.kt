/*
 * Collects the navigation bar's default colour, sizes, paddings and animation timings. The colour
 * is read from the current COUITheme colour scheme, so it must be called from a composable. The
 * other values are fixed.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object NavigationBarDefaults {
    @Composable
    fun color(): Color = COUITheme.colorScheme.bar
    val itemHeight: Dp = 56.dp
    val horizontalPadding: Dp = 12.dp
    val horizontalPaddingWide = 44.dp
    val wideLayoutBreakpoint = 600.dp
    val iconLabelSpacingWide = 8.dp
    /**
     * These font sizes are typed as Dp, not sp, so they must be converted before use as text
     * sizes.
     */
    val labelFontSizeWide = 14.dp
    val itemHorizontalPadding = 2.dp
    val iconSize = 24.dp
    val iconTopPadding = 9.dp
    val labelBottomPadding = 7.dp
    val labelFontSize = 10.dp
    val textFontSize = 14.dp
    /**
     * Durations are plain Int millisecond counts.
     */
    val iconFadeDurationMillis = 180
    val hideDurationMillis = 200
    val showDurationMillis = 250
    val menuExitDurationMillis = 100
    val menuEnterFadeDurationMillis = 100
    val menuEnterDurationMillis = 350
    val itemMaskCornerRadius = 8.dp
    val badgeDotOffset = 1.dp
    val badgeNumberHorizontalOffset = 8.dp
    val badgeNumberVerticalOffset = 5.dp
}
