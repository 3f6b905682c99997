package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 提供 [ChipGroup] 的默认布局间距和行为配置。
 */
object ChipGroupDefaults {
    /**
     * 水平间距。
     */
    val HorizontalSpacing: Dp = 8.dp

    /**
     * 垂直间距。
     */
    val VerticalSpacing: Dp = 8.dp

    /**
     * 默认折叠状态下显示的最大行数。
     */
    val CollapsedMaxRows: Int = 3
}
