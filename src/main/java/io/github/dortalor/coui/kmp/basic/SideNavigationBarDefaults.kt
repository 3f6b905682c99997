/*
 * Supplies sizes, easing curves and layout-selection rules for the side navigation bar. drawerMode
 * weighs the screen tier against content depth to pick Overlay or Docked, and drawerWidth then
 * sizes the drawer for that mode. Both ask COUILayoutGrid.screenTier for the tier, so they should
 * get the same width and height. settleEasing drives the open and close animation in
 * SideNavigationBarState.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Easing
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUILayoutGrid

import kotlin.math.cos

/** [COUISideNavigationBar] 的默认值与缓动曲线。 */
object SideNavigationBarDefaults {

    /** 独占式抽屉模式下的抽屉宽度。 */
    val OverlayDrawerWidth: Dp = 300.dp

    /** 分割线粗度。 */
    val dividerThickness: Dp = 0.33.dp

    /** 并占式抽屉的最大宽度。 */
    val DockedDrawerMaxWidth: Dp = 280.dp

    /**
     * 并占式抽屉宽度占窗口宽度的比例：抽屉宽度 = 窗口宽度 × [DockedDrawerWidthFraction]，
     * 被 [DockedDrawerMaxWidth] 封顶。
     */
    val DockedDrawerWidthFraction: Float = 0.382f


    /** 编辑模式遮罩入场 / 退场的动画时长（毫秒）。 */
    const val EDIT_MASK_DURATION_MILLIS: Int = 300

    /** 编辑态遮罩：余弦缓动 0→1。 */
    val editMaskEasing: Easing = Easing { x -> (cos((x + 1) * Math.PI) / 2.0 + 0.5).toFloat() }

    /** 折叠态打开 / 关闭所用的五次方减速曲线。 */
    val settleEasing: Easing = Easing { x ->
        val u = x - 1f
        // Quintic ease-out: x = 0 gives 0, x = 1 gives 1, and x = 0.5 gives 0.96875, so most of
        // the movement happens early.
        u * u * u * u * u + 1f
    }

    /** 随主题切换的遮罩色。 */
    val maskColor: Color
        @Composable get() = COUITheme.colorScheme.mask

    /**
     * 根据整窗宽度、高度及内容是否为父子层级，选出布局模式。
     *
     * 整窗档位（Small=1 / Medium=2 / Large=3）减去内容层级（父子层级为 2，否则为 1），
     * `> 0` 为并占式，否则为独占式。
     */
    fun drawerMode(
        width: Dp,
        height: Dp,
        parentChildHierarchy: Boolean = false,
    ): SideNavigationBarMode {
        val contentWeight = if (parentChildHierarchy) 2 else 1
        val windowWeight = when (COUILayoutGrid.screenTier(width, height)) {
            COUILayoutGrid.ScreenTier.Small -> 1
            COUILayoutGrid.ScreenTier.Medium -> 2
            COUILayoutGrid.ScreenTier.Large -> 3
        }
        // Small always gives Overlay (1 − 1 or 1 − 2). Medium is Docked only without a
        // parent-child hierarchy (2 − 1 = 1). Large is Docked either way (3 − 2 = 1).
        return if (windowWeight - contentWeight > 0) {
            SideNavigationBarMode.Docked
        } else {
            SideNavigationBarMode.Overlay
        }
    }

    /** 当前 [mode] 下抽屉用的宽度（并占式且非 Small 档时按比例收窄，否则为 [OverlayDrawerWidth]）。 */
    fun drawerWidth(
        width: Dp,
        height: Dp,
        mode: SideNavigationBarMode,
    ): Dp {
        // A Small tier keeps the fixed 300dp width even when the mode passed in is Docked.
        return if (mode == SideNavigationBarMode.Overlay ||
            COUILayoutGrid.screenTier(width, height) == COUILayoutGrid.ScreenTier.Small
        ) {
            OverlayDrawerWidth
        } else {
            // Example: a 600dp-wide docked window gives 600 × 0.382 = 229.2dp; at 800dp the result
            // would be 305.6dp, which is capped to 280dp.
            minOf(DockedDrawerMaxWidth, width * DockedDrawerWidthFraction)
        }
    }

}
