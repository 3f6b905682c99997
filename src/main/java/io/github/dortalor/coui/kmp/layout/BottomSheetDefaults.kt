/*
 * Holds fixed sizes and theme-derived colors for a bottom sheet. The dp values are plain
 * constants, while the two color functions are composable because they read the current COUITheme
 * color scheme and so must be called during composition.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object BottomSheetDefaults {
    val cornerRadius = 45.dp
    /**
     * Infinity leaves the sheet width uncapped by default.
     */
    val maxWidth = Dp.Infinity

    // 大屏幕（宽度 > 600.dp）时面板最大宽度为 540.dp，并留出底部边距。
    val panelMaxWidth = 540.dp
    val largeScreenWidthThreshold = 600.dp
    val largeScreenMarginBottom = 64.dp

    // 抽屉手柄显示/隐藏时占用的高度。
    val dragHandleShownHeight = 16.dp
    val dragHandleHiddenHeight = 10.dp

    // 默认外边距与内边距。
    val outsideMargin = DpSize(0.dp, 0.dp)
    val insideMargin = DpSize(0.dp, 0.dp)

    /** 面板底色：取主题表面色。 */
    @Composable
    fun backgroundColor(): Color = COUITheme.colorScheme.surface

    /** 拖拽手柄颜色：取主题 dragHandle 色。 */
    @Composable
    fun dragHandleColor(): Color = COUITheme.colorScheme.dragHandle
}
