/*
 * Holds fixed dialog dimensions and derives window-dependent values from LocalWindowInfo's
 * container size in dp. isLargeScreen and titleMaxHeight read the current window on each call, and
 * the colour getters read COUITheme's colour scheme, so the results follow the window and the
 * theme. These helpers only read composition locals, which is why they are marked
 * ReadOnlyComposable.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 对话框默认配置
 */
object DialogDefaults {
    val customContentPaddingBottom: Dp = 8.dp
    val scrollFadeLength:Dp = 32.dp
    /** 圆角 */
    val cornerRadius: Dp = 45.dp

    /** 最大宽度 */
    val maxWidth: Dp = 360.dp

    val maxHeight: Dp = 600.dp

    /** 外边距 */
    val outsideMargin: DpSize = DpSize(16.dp, 32.dp)

    val marginBottomWithNavigationBar = 60.dp

    /** 内边距 */
    val insideMargin: DpSize = DpSize(24.dp, 24.dp)

    /** 按钮容器最小高度 */
    val buttonBarMinHeight: Dp = 44.dp

    /** 按钮容器内边距 */
    val buttonBarInsideMargin: PaddingValues = PaddingValues(
        horizontal = 12.dp, vertical = 4.dp
    )

    @Composable
    @ReadOnlyComposable
    internal fun isLargeScreen(): Boolean {
        val windowInfo = LocalWindowInfo.current
        val width = windowInfo.containerDpSize.width
        val height = windowInfo.containerDpSize.height
        // Testing both argument orders makes the result independent of orientation; a 900x1000
        // window fails the first call but passes the swapped (1000, 900) call because height <=
        // width there.
        return isExpandedWindow(width, height) ||
            isExpandedWindow(height, width)
    }

    // Tall portrait windows count as expanded only once they are at least 960dp wide.
    private fun isExpandedWindow(width: Dp, height: Dp): Boolean {
        // The third clause admits any window shorter than 900dp, any window no taller than it is
        // wide, or any window at least 960dp wide.
        return width >= 840.dp &&
            height >= 480.dp &&
            (height < 900.dp || height <= width || width >= 960.dp)
    }

    @Composable
    @ReadOnlyComposable
    internal fun titleMaxHeight(): Dp {
        val windowHeight = LocalWindowInfo.current.containerDpSize.height
        // Thresholds are checked from largest down, so a 400dp-tall window skips 560 and caps the
        // title at 120dp.
        return when {
            windowHeight >= 560.dp -> 160.dp
            windowHeight >= 300.dp -> 120.dp
            else -> 80.dp
        }
    }

    @Composable
    @ReadOnlyComposable
    fun titleColor(): Color = COUITheme.colorScheme.labelPrimary

    @Composable
    @ReadOnlyComposable
    fun summaryColor(): Color = COUITheme.colorScheme.labelSecondary

    @Composable
    @ReadOnlyComposable
    fun backgroundColor(): Color = COUITheme.colorScheme.surface
}
