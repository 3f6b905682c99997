/*
 * Holds the default sizes, timings and colors for the banner, and picks the pager or list layout
 * from the window width read at composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp

object BannerDefaults {
    /**
     * 当窗口宽度达到此值（dp）时，自动切换到 [BannerType.List]。
     */
    val listTypeBreakpoint = 600.dp


    /**
     * 页面缩放大小比例
     */
    val minPageScale = 0.85f

    /**
     * 默认的轮播图列表项间距
     */
    val listItemSpacing = 8.dp

    /**
     * 自动轮播的循环时长（毫秒）
     */
    val loopDurationMillis = 5000L

    /**
     * 动画时长（毫秒）
     */
    val scrollDurationMillis = 950

    /**
     * Shares the card corner radius, so changing CardDefaults.cornerRadius also changes banners.
     */
    val cornerRadius = CardDefaults.cornerRadius

    val pageMargin = 24.dp

    val indicatorBottomMargin = 10.dp

    /**
     * 根据窗口宽度自动选择轮播模式。
     * 窗口宽度 ≥ [listTypeBreakpoint] 时返回 [BannerType.List]，否则返回 [BannerType.Pager]。
     */
    @Composable
    fun type(): BannerType {
        val windowInfo = LocalWindowInfo.current
        // The breakpoint is inclusive: a window exactly 600 dp wide gets List, while 599 dp gets
        // Pager.
        return if (windowInfo.containerDpSize.width >= listTypeBreakpoint) {
            BannerType.List
        } else {
            BannerType.Pager
        }
    }

    @Composable
    fun indicatorColors(
        dotColor: Color = IndicatorDotColor,
        traceColor: Color = IndicatorTraceColor
    ): PageIndicatorColors {
        // Only wraps PageIndicatorDefaults.colors, supplying IndicatorDotColor and
        // IndicatorTraceColor when the caller passes nothing.
        return PageIndicatorDefaults.colors(
            dotColor = dotColor,
            traceColor = traceColor
        )
    }
}
