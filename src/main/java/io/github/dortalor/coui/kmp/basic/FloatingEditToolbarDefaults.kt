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
    /**
     * Shadow, colour and backdrop come from FloatingNavigationBarDefaults, so changing those
     * values there also changes this toolbar.
     */
    val CornerRadius: Dp = COUIRoundCorner.full
    val MinHeight: Dp = 88.dp

    /**
     * These breakpoints are paired by name with the Compact, Medium and Expanded outside paddings
     * below.
     */
    val CompactWidthBreakpoint: Dp = 600.dp
    val ExpandedWidthBreakpoint: Dp = 840.dp

    val HorizontalOutSidePaddingCompact: Dp = 16.dp
    val HorizontalOutSidePaddingMedium: Dp = 24.dp
    val HorizontalOutSidePaddingExpanded: Dp = 40.dp

    /**
     * The compact height (56 dp) is larger than the medium and large height (44 dp).
     */
    val HeightCompact: Dp = 56.dp
    val HeightMediumLarge: Dp = 44.dp

    val InnerPaddingVertical: Dp = 12.dp
    val InnerPaddingHorizontal: Dp = 10.dp
    val ItemSpacing: Dp = 8.dp
    val ItemMaxWidthVertical: Dp = 70.dp
    val ItemMaxWidthHorizontal: Dp = 98.dp
    val SingleItemWidthVertical: Dp = 148.dp
    val SingleItemWidthHorizontal: Dp = 152.dp
    val ItemHeightVertical: Dp = 48.dp
    val ItemHeightHorizontal: Dp = 40.dp

    val IconSize: Dp = 24.dp
    val IconTopPadding: Dp = 4.dp
    val LabelTopSpacing: Dp = 2.dp
    val IconLabelSpacingHorizontal: Dp = 4.dp
    val LabelTextSizeVertical: Dp = 10.dp
    val LabelTextSizeHorizontal: Dp = 14.dp

    val ShadowElevation: Dp = FloatingNavigationBarDefaults.shadowElevation

    @Composable
    fun color(): Color = FloatingNavigationBarDefaults.color()

    fun backdropSpec(isDark: Boolean): MaterialBackdropSpec {
        return FloatingNavigationBarDefaults.backdropSpec(isDark)
    }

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
