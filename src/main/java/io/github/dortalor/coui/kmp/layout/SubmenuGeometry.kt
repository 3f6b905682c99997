package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntRect

/**
 * 锚定子菜单展开/收起动效的几何快照。
 *
 * 坐标为相对整层左上角。
 */
public data class SubmenuGeometry(
    /** 紧凑态。 */
    val compact: Boolean,
    /** 子菜单最终落位矩形。 */
    val subRect: IntRect,
    /** 主菜单内容的缩放支点。 */
    val mainPivot: TransformOrigin,
    /** 主菜单内容展开时的缩放目标。 */
    val mainScale: Float,
    /** 主菜单内容展开时的 y 位移。 */
    val mainTranslationY: Float,
    /** 主菜单内容的透明度。 */
    val mainContentAlpha: Float,
    /** 子菜单展开前的初始 y 平移。 */
    val subStartTranslationY: Float,
    /** 裁切顶起始值。 */
    val clipTopStart: Float,
    /** 裁切高起始值。 */
    val clipHeightStart: Float,
    val subPivot: TransformOrigin,
    val anchorDepth: Float = 0f,
) {

    /**
     * 收起时的起始 y 平移：按进度在 1 与 [mainScale] 之间插值得到当前主内容缩放，
     * 再以 [anchorDepth] 修正 [subStartTranslationY]。
     */
    public fun collapseStartTranslationY(progress: Float): Float {
        // Progress is clamped so values outside 0..1 cannot overshoot. For example, mainScale 0.9
        // and progress 0.5 give 0.95. With anchorDepth 40, the start translation then drops by 2.
        val mainS = 1f + (mainScale - 1f) * progress.coerceIn(0f, 1f)
        return subStartTranslationY - (1f - mainS) * anchorDepth
    }
}
