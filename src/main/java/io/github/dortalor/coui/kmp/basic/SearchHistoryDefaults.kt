/*
 * Supplies the default dimensions, line limits, text styles and colors for a search history
 * component. The padding, text style and color functions are composable because they read the
 * current window info and COUITheme, so they can only be called during composition. insideMargin
 * remembers its PaddingValues keyed only on whether the window counts as wide. searchHistoryColors
 * remembers one SearchHistoryColors keyed on all seven colors and returns the same instance until
 * any of them changes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 搜索历史控件的默认值容器：布局常量、文本样式与默认配色。
 */
object SearchHistoryDefaults {

    // ---- 折叠与展开时的最大行数。 ----
    val MaxLinesFolded: Int = 8
    /**
     * Int.MAX_VALUE sets no practical line limit, so the expanded state shows every line.
     */
    val MaxLinesExpanded: Int = Int.MAX_VALUE

    // ---- 布局常量。 ----
    val HorizontalPadding: Dp = 16.dp
    val HorizontalPaddingWide: Dp = 20.dp
    /**
     * insideMargin compares with >=, so a 600dp-wide container gets 20dp side padding while a
     * 599dp one gets 16dp.
     */
    val WideWindowWidth: Dp = 600.dp
    val TopPadding: Dp = 16.dp
    val BottomPadding: Dp = 32.dp
    val TitleVerticalPadding: Dp = 7.dp
    val ClearIconSize: Dp = 18.dp
    val ClearPressRadius: Dp = 24.dp
    val FlowTopMargin: Dp = 8.dp
    val ItemSpacing: Dp = 8.dp
    val LineSpacing: Dp = 8.dp
    val ChipHeight: Dp = 28.dp
    val ChipMinWidth: Dp = 52.dp
    val ChipMaxWidth: Dp = 300.dp
    val ChipTextMaxWidth: Dp = 200.dp
    val ChipHorizontalPadding: Dp = 12.dp
    val ToggleIconSize: Dp = 16.dp

    /**
     * 默认内边距。
     *
     * 当窗口宽度不小于 [WideWindowWidth] 时为平板留出更宽的水平边距。
     */
    @Composable
    fun insideMargin(): PaddingValues {
        // 根据窗口宽度推断水平边距，平板上使用更宽的水平边距。
        val isTablet = LocalWindowInfo.current.containerDpSize.width >= WideWindowWidth
        // Because the key is the boolean rather than the width, resizing within one side of the
        // threshold reuses the same PaddingValues, and only crossing 600dp rebuilds it.
        return remember(isTablet) {
            PaddingValues(
                start = if (isTablet) HorizontalPaddingWide else HorizontalPadding,
                top = TopPadding,
                end = if (isTablet) HorizontalPaddingWide else HorizontalPadding,
                bottom = BottomPadding,
            )
        }
    }

    /**
     * 标题文本样式：沿用主题文本样式中适用于按钮的中号。
     */
    @Composable
    fun titleTextStyle(): TextStyle = COUITheme.textStyles.buttonM

    /**
     * 胶囊项文本样式：沿用主题正文梯度中的极小号。
     */
    @Composable
    fun chipTextStyle(): TextStyle = COUITheme.textStyles.bodyXS

    /**
     * 默认配色，未传入的颜色取自主题颜色方案。
     */
    @Composable
    fun searchHistoryColors(
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        clearIconColor: Color = COUITheme.colorScheme.labelSecondary,
        clearPressColor: Color = COUITheme.colorScheme.press,
        chipColor: Color = COUITheme.colorScheme.container8,
        chipContentColor: Color = COUITheme.colorScheme.labelPrimary,
        toggleButtonColor: Color = COUITheme.colorScheme.container8,
        toggleIconColor: Color = COUITheme.colorScheme.labelSecondary,
    ): SearchHistoryColors = remember(
        titleColor, clearIconColor, clearPressColor, chipColor, chipContentColor,
        toggleButtonColor, toggleIconColor,
    ) {
        // The default arguments read the theme during composition, so a theme change alters the
        // keys and produces a new instance.
        SearchHistoryColors(
            titleColor = titleColor,
            clearIconColor = clearIconColor,
            clearPressColor = clearPressColor,
            chipColor = chipColor,
            chipContentColor = chipContentColor,
            toggleButtonColor = toggleButtonColor,
            toggleIconColor = toggleIconColor,
        )
    }
}
