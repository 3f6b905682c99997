/*
 * Default measurements, colours and text style for a swipe action item. The dimensions are fixed
 * dp values, while the two composable functions read the current theme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * [SwipeActionItem] 默认值。
 */
object SwipeActionItemDefaults {
    /** 单个操作的最小宽度 */
    val actionMinWidth: Dp = 72.dp

    /** 操作文字左右内边距 */
    val actionTextPadding: Dp = 12.dp

    /** 圆角样式：第一个操作前的边距 */
    val roundRectStartMargin: Dp = 8.dp

    /** 圆角样式：相邻操作间距 */
    val roundRectActionGap: Dp = 4.dp

    /** 圆角样式：最后一个操作后的边距 */
    val roundRectEndMargin: Dp = 16.dp

    /** 圆角样式：圆角半径（不超过高度的一半） */
    val roundRectCornerRadius: Dp = 16.dp

    /** 快速删除：无甩动时越过菜单宽度多少即删除 */
    val fastDeleteOverSlide: Dp = 96.dp

    /** 快速删除：甩动时越过菜单宽度多少即删除 */
    val fastDeleteQuickSlop: Dp = 24.dp

    /**
     * Defaults to the theme's red container with white content. Because remember is keyed on both
     * colours, one SwipeActionItemColors instance is reused while they stay equal.
     */
    @Composable
    fun swipeActionItemColors(
        containerColor: Color = COUITheme.colorScheme.red,
        contentColor: Color = Color.White,
    ): SwipeActionItemColors = remember(containerColor, contentColor) {
        SwipeActionItemColors(containerColor = containerColor, contentColor = contentColor)
    }

    @Composable
    fun textStyle(): TextStyle = COUITheme.textStyles.buttonM
}
