package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Values are in dp; convert them with the current density before comparing to scroll pixels.
 */
object SearchBarCollapseDefaults {
    /** 主行基准高度。 */
    val BarHeight: Dp = 52.dp

    /** 收起后的最小高度。 */
    val CollapsedMinHeight: Dp = 1.dp

    /** 滚动起始偏移。 */
    val ScrollStartOffset: Dp = 10.dp

    /** 0 -> 1 的整体收起滚动范围。 */
    val ScrollRange: Dp = 58.dp
}
