/*
 * Fixed Dp sizes for the scroll-driven search bar collapse, kept in one object so every caller
 * reads the same values.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object SearchBarCollapseDefaults {
    /** 主行基准高度。 */
    val barHeight: Dp = 52.dp

    /** 收起后的最小高度。 */
    val collapsedMinHeight: Dp = 1.dp

    /** 滚动起始偏移。 */
    val scrollStartOffset: Dp = 10.dp

    /** 0 -> 1 的整体收起滚动范围。 */
    val scrollRange: Dp = 58.dp
}
