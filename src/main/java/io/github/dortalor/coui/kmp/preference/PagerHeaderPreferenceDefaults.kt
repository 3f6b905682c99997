/*
 * Supplies default colors and spacing for a pager header; the colors are read from the current
 * COUITheme on each composable access, while MarginTop (12.dp) and InsideMargin are fixed values.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 页面标题选项默认值配置
 */
object PagerHeaderPreferenceDefaults {
    /**
     * 标题文本颜色
     */
    val TitleColor: Color
        /**
         * Same theme token as the footer's title color.
         */
        @Composable get() = COUITheme.colorScheme.labelPrimary

    /**
     * 摘要文本颜色
     */
    val SummaryColor: Color
        /**
         * Same theme token as the footer's summary color.
         */
        @Composable get() = COUITheme.colorScheme.labelSecondary

    /**
     * 顶部外边距
     */
    val MarginTop: Dp = 12.dp

    /**
     * 内部边距
     */
    val InsideMargin: PaddingValues = PaddingValues(horizontal = 32.dp, vertical = 8.dp)
}
