/*
 * Collects fixed sizes, text sizes, an animation spec and theme-based colors for the search bar.
 * Only the horizontal edge padding varies with the window: responsiveHorizontalPadding maps the
 * COUI screen tier to one of three values, while button sizes and gaps stay constant.
 * searchBarColors must run in composition because its defaults read COUITheme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUILayoutGrid

object SearchBarDefaults {
    /**
     * A 450 ms Float tween; the control points (0.3, 0) and (0.1, 1) make it start briskly and
     * slow down sharply as it reaches the end value.
     */
    val liftAnimationSpec: AnimationSpec<Float> =
        tween(
            durationMillis = 450,
            easing = CubicBezierEasing(0.3f, 0.0f, 0.1f, 1.0f),
        )

    /**
     * Only the 6 dp vertical inset is set here; the width is left as Dp.Unspecified.
     */
    val insideMargin: DpSize = DpSize(Dp.Unspecified, 6.dp)

    // 端距随 COUI 断点切换，导航键尺寸和缝隙不随窗口宽度变化。
    val horizontalPaddingCompact: Dp = 16.dp
    val HorizontalPaddingMedium: Dp = 24.dp
    val HorizontalPaddingExpanded: Dp = 40.dp

    val OuterButtonSize: Dp = 40.dp
    val OuterButtonGap: Dp = 12.dp
    /**
     * Defined as OuterButtonGap, so it stays 12 dp and follows any change to that gap.
     */
    val NavigationButtonEndGap: Dp = OuterButtonGap

    val inputFieldMinHeight: Dp = 40.dp
    val inputFieldFontSize: TextUnit = 15.sp
    val leadingIconStartPadding: Dp = 12.dp
    val iconExpandLeadingIconStartPadding: Dp = 10.dp
    val leadingIconEndPadding: Dp = 8.dp
    val editTextEndGap: Dp = 4.dp
    val innerButtonGap: Dp = 4.dp
    val innerButtonSize: Dp = 36.dp
    val functionalDividerWidth: Dp = 1.dp
    val functionalDividerHeight: Dp = 16.dp

    /**
     * 12 dp on the left and right and 4 dp on the top and bottom around the cancel text.
     */
    val nonInstantCancelPadding: PaddingValues =
        PaddingValues(horizontal = 12.dp, vertical = 4.dp)

    val CancelFontSize: TextUnit = 14.sp
    val CancelPaddingHorizontal: Dp = 16.dp
    val CancelHeight: Dp = 40.dp
    val CancelMaxWidth: Dp = 152.dp

    // 清除图标的视觉尺寸。
    val clearButtonVisualSize: Dp = 18.dp

    /**
     * 按 COUI 断点（[COUILayoutGrid.screenTier]）返回水平内边距。
     */
    fun responsiveHorizontalPadding(
        width: Dp,
        windowHeight: Dp,
    ): Dp =
        when (COUILayoutGrid.screenTier(width, windowHeight)) {
            // There is no else branch, so this when must cover every ScreenTier; for example, a
            // Medium tier yields 24 dp.
            COUILayoutGrid.ScreenTier.Small -> horizontalPaddingCompact
            COUILayoutGrid.ScreenTier.Medium -> HorizontalPaddingMedium
            COUILayoutGrid.ScreenTier.Large -> HorizontalPaddingExpanded
        }

    /**
     * The remember keys are all eight colors, so one SearchBarColors instance is reused until any
     * of them changes; with no arguments, every color comes from the current theme.
     */
    @Composable
    fun searchBarColors(
        backgroundColor: Color = barColor(),
        labelColor: Color = COUITheme.colorScheme.labelSecondary,
        disabledLabelColor: Color = COUITheme.colorScheme.disabledNeutral,
        iconColor: Color = COUITheme.colorScheme.labelSecondary,
        disabledIconColor: Color = COUITheme.colorScheme.disabledNeutral,
        clearIconColor: Color = COUITheme.colorScheme.labelTertiary,
        cancelTextColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledCancelTextColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): SearchBarColors = remember(
        backgroundColor,
        labelColor,
        disabledLabelColor,
        iconColor,
        disabledIconColor,
        clearIconColor,
        cancelTextColor,
        disabledCancelTextColor,
    ) {
        SearchBarColors(
            backgroundColor = backgroundColor,
            labelColor = labelColor,
            disabledLabelColor = disabledLabelColor,
            iconColor = iconColor,
            disabledIconColor = disabledIconColor,
            clearIconColor = clearIconColor,
            cancelTextColor = cancelTextColor,
            disabledCancelTextColor = disabledCancelTextColor,
        )
    }

    /**
     * Default for backgroundColor, taken from the theme's bar color.
     */
    @Composable
    private fun barColor(): Color = COUITheme.colorScheme.bar

}
