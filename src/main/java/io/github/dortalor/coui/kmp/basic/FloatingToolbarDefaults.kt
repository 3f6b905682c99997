/*
 * Supplies fixed sizes, limits and styles for a floating toolbar. Its elevation, background color
 * and backdrop spec come from the floating navigation bar defaults, so the two components match.
 * Horizontal outer padding is chosen from the available width using two breakpoints. Item colors
 * are remembered for each color pair, so recomposing with the same colors returns the same
 * instance.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 浮动工具栏默认值。
 */
object FloatingToolbarDefaults {

    /**
     * 默认形状的圆角半径。
     */
    val cornerRadius: Dp = 22.dp

    /**
     * Taken from FloatingNavigationBarDefaults, so it follows that value instead of being set
     * here.
     */
    val shadowElevation: Dp = FloatingNavigationBarDefaults.shadowElevation

    /**
     * 浮动工具栏与屏幕边界之间的外边距。
     */
    val outSidePadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 16.dp)

    /**
     * 浮动工具栏的最小高度。
     */
    val minHeight: Dp = 76.dp

    /** 工具栏水平外边距应从可用宽度切换的紧凑断点。 */
    val CompactWidthBreakpoint: Dp = 600.dp

    /** 工具栏水平外边距应向扩展模式切换的断点。 */
    val ExpandedWidthBreakpoint: Dp = 840.dp

    /**
     * These are picked by horizontalOutSidePadding from the available width, while outSidePadding
     * always uses 16.dp horizontally.
     */
    val HorizontalOutSidePaddingCompact: Dp = 16.dp
    val HorizontalOutSidePaddingMedium: Dp = 24.dp
    val HorizontalOutSidePaddingExpanded: Dp = 40.dp

    /** 命名分组之间的最小间距。 */
    val minGroupSpacing: Dp = 16.dp
    /**
     * Matches itemMinWidth and capsuleHeight at 44.dp, but editing one does not update the others.
     */
    val minGroupWidth: Dp = 44.dp

    val capsuleHeight: Dp = 44.dp
    val capsuleInnerPadding: Dp = 6.dp
    val itemSpacing: Dp = 4.dp
    val itemMinWidth: Dp = 44.dp
    val itemHeight: Dp = 40.dp
    val iconSize: Dp = 24.dp
    val titleMinWidth: Dp = 52.dp
    val titleMaxWidth: Dp = 200.dp
    val titleHorizontalPadding: Dp = 16.dp
    val titleFontSize: TextUnit = 16.sp
    val redDotDiameter: Dp = 6.dp
    val redDotOffset: Dp = 12.dp

    /** 可见项目数量的默认上限。 */
    val maxVisibleItems: Int = 6

    /** 分组数量的默认上限。 */
    val maxGroups: Int = 3

    /** “溢出”项的默认内容描述。 */
    val overflowContentDescription: String = "More"

    /**
     * 默认浮动工具栏背景色。
     */
    @Composable
    fun defaultColor(): Color = FloatingNavigationBarDefaults.color()

    /**
     * 浮动工具栏的材质背景规范。
     */
    fun backdropSpec(isDark: Boolean): MaterialBackdropSpec =
        FloatingNavigationBarDefaults.backdropSpec(isDark)

    /**
     * Each lower bound is inclusive: 599.dp gives 16.dp, exactly 600.dp gives 24.dp, and 840.dp or
     * more gives 40.dp.
     */
    fun horizontalOutSidePadding(width: Dp): Dp =
        if (width < CompactWidthBreakpoint) {
            HorizontalOutSidePaddingCompact
        } else if (width < ExpandedWidthBreakpoint) {
            HorizontalOutSidePaddingMedium
        } else {
            HorizontalOutSidePaddingExpanded
        }

    /**
     * Keyed on both colors, so a new FloatingToolbarItemColors is created only when either color
     * changes. The defaults read the current COUITheme color scheme.
     */
    @Composable
    fun itemColors(
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.labelTertiary
    ): FloatingToolbarItemColors = remember(contentColor, disabledContentColor) {
        FloatingToolbarItemColors(contentColor, disabledContentColor)
    }
}
