/*
 * Holds fixed sizing values for a list-detail layout and chooses split or single-pane mode from
 * the screen tier.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.utils.COUILayoutGrid

/** 列表-详情布局默认值。 */
object ListDetailLayoutDefaults {
    /** 容器可用宽度中的列表面板默认占比。 */
    val listWidthFraction: Float = 0.40f

    /** 列表面板的最小宽度。 */
    val minListWidth: Dp = 280.dp

    /** 列表面板的最大宽度。 */
    val maxListWidth: Dp = 412.dp

    /** 分隔线粗细。 */
    val dividerThickness: Dp = 0.33.dp

    /** 非小屏尺寸时使用分栏模式。 */
    fun isSplitMode(width: Dp, height: Dp): Boolean {
        // Any tier other than Small gives split mode, and the tier is computed from both width and
        // height.
        return COUILayoutGrid.screenTier(width, height) != COUILayoutGrid.ScreenTier.Small
    }
}
