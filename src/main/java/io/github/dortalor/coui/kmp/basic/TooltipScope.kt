package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Tooltip 的作用域，包括锚点定位方位以及获取锚点几何信息的能力。
 */
interface TooltipScope {
    /**
     * 相对目标组件的定位，如 [TooltipAnchorPosition.Below]。
     */
    val positioning: TooltipAnchorPosition

    /**
     * 获取目标组件的 [LayoutCoordinates]。
     */
    fun obtainAnchorBounds(): LayoutCoordinates?
}
