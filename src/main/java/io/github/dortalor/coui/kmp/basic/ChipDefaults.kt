package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 提供 [Chip] 及建议类型 Chip 使用的默认布局尺寸、内部间距及对应的文字样式配置。
 */
object ChipDefaults {
    // region **************************************** 常规 Chip 布局变量 ****************************************

    /** Chip 的最小宽度。 */
    val minWidth: Dp = 52.dp

    /** Chip 的最小高度。 */
    val minHeight: Dp = 32.dp

    /** Chip 的最大宽度。 */
    val maxWidth: Dp = 300.dp

    /**
     * Chip 内部文本内容区域的最大宽度。
     */
    val textMaxWidth: Dp = 200.dp

    /** Chip 的普通圆角大小。 */
    val cornerRadius: Dp = 16.dp

    /** Chip 中图标的标准尺寸。 */
    val iconSize: Dp = 16.dp

    /** Chip 内部图标与文本之间的水平间距。 */
    val iconSpacing: Dp = 4.dp

    /**
     * Chip 内部文本到两侧边缘的内置边距（PaddingValues）。
     */
    val insideMargin: PaddingValues = PaddingValues(horizontal = 12.dp)

    /**
     * 建议类型 Chip 的最小高度。
     */
    val suggestionMinHeight: Dp = 28.dp

    /** 建议类型 Chip 的圆角半径。 */
    val suggestionCornerRadius: Dp = 14.dp

    /** 建议类型 Chip 内图标的大小。 */
    val suggestionIconSize: Dp = 14.dp

    /** 关闭图标的尺寸。 */
    val closeIconSize: Dp = 12.dp

    /** 关闭图标左侧的边距。 */
    val closeIconStartPadding: Dp = 8.dp

    /** 关闭图标右侧的边距。 */
    val closeIconEndPadding: Dp = 8.dp

    /** Chip 内部数量标记与相邻内容之间的间距。 */
    val countSpacing: Dp = 2.dp

    /** 可折叠 Chip 的默认宽度和高度。 */
    val collapsableSize: Dp = 28.dp

    /** 可折叠 Chip 中图标的标准尺寸。 */
    val collapsableIconSize: Dp = 16.dp
    // endregion

    /**
     * 获取 Chip 内部文本的默认排版样式。
     */
    @Composable
    fun textStyle(): TextStyle = COUITheme.textStyles.bodyM

    /**
     * 获取建议类型 Chip 内部文本的默认排版样式。
     */
    @Composable
    fun suggestionTextStyle(): TextStyle = COUITheme.textStyles.bodyXS

    /**
     * 创建 Chip 在不同状态下的配色方案。
     *
     * @param containerColor 未选中状态的背景色。
     * @param selectedContainerColor 选中状态的背景色。
     * @param disabledContainerColor 禁用 (未选中) 状态的背景色。
     * @param selectedDisabledContainerColor 禁用 (选中) 状态的背景色。
     * @param contentColor 未选中状态的内容颜色。
     * @param selectedContentColor 选中状态的内容颜色。
     * @param disabledContentColor 禁用 (未选中) 状态的内容颜色。
     * @param selectedDisabledContentColor 禁用 (选中) 状态的内容颜色。
     * @param countColor 数量标记的内容颜色。
     * @param closeIconColor 关闭图标的内容颜色。
     */
    @Composable
    fun chipColors(
        containerColor: Color = COUITheme.colorScheme.container8,
        selectedContainerColor: Color = COUITheme.colorScheme.primary,
        disabledContainerColor: Color = COUITheme.colorScheme.container8,
        selectedDisabledContainerColor: Color = COUITheme.colorScheme.disable,
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        selectedContentColor: Color = COUITheme.colorScheme.onPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledChipText,
        selectedDisabledContentColor: Color = COUITheme.colorScheme.disabledOnPrimaryButton,
        countColor: Color = COUITheme.colorScheme.labelSecondary,
        closeIconColor: Color = COUITheme.colorScheme.labelSecondary,
    ): ChipColors =
        // 以全部颜色参数为 key 缓存 ChipColors，任一颜色变化时重新创建
        remember(
            containerColor,
            selectedContainerColor,
            disabledContainerColor,
            selectedDisabledContainerColor,
            contentColor,
            selectedContentColor,
            disabledContentColor,
            selectedDisabledContentColor,
            countColor,
            closeIconColor,
        ) {
            // Arguments are passed by name, so reordering the ChipColors constructor cannot
            // silently swap two colors. Any new color added here must also be added to the
            // remember keys above. Otherwise a change to only that color would keep returning the
            // old instance. The theme-based defaults are read during composition, so a theme
            // change alters the keys and rebuilds this object.
            ChipColors(
                containerColor = containerColor,
                selectedContainerColor = selectedContainerColor,
                disabledContainerColor = disabledContainerColor,
                selectedDisabledContainerColor = selectedDisabledContainerColor,
                contentColor = contentColor,
                selectedContentColor = selectedContentColor,
                disabledContentColor = disabledContentColor,
                selectedDisabledContentColor = selectedDisabledContentColor,
                countColor = countColor,
                closeIconColor = closeIconColor,
            )
        }
}
