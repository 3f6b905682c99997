/*
 * Supplies default colors and spacing for the pager footer; both PagerFooterPreference overloads
 * use them, applying MarginBottom as bottom padding only when withExtraMarginBottom is true.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 页面页脚选项默认值配置
 */
object PagerFooterPreferenceDefaults {
    /**
     * 标题文本颜色
     */
    val TitleColor: Color
        /**
         * Composable getter: the color is read from the current COUITheme on each access, not
         * stored.
         */
        @Composable get() = COUITheme.colorScheme.labelPrimary

    /**
     * 摘要文本颜色
     */
    val SummaryColor: Color
        /**
         * Resolved from the theme on each read, like TitleColor.
         */
        @Composable get() = COUITheme.colorScheme.labelSecondary

    /**
     * 底部外边距
     */
    val MarginBottom: Dp = 24.dp

    /**
     * 内部边距
     */
    val InsideMargin: PaddingValues = PaddingValues(horizontal = 32.dp, vertical = 8.dp)
}
