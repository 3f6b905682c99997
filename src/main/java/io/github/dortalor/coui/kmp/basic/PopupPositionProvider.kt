package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

/**
 * 可自定义的弹出窗口位置提供器
 */
interface PopupPositionProvider {
    /**
     * 待弹出窗口的外边距
     */
    val margins: PaddingValues

    /**
     * 计算弹出窗口位置
     *
     * @param anchorBounds 锚点（在 Popup Y轴 上非限制性）矩形
     * @param windowBounds Popup 窗口的矩形
     * @param layoutDirection 布局方向
     * @param popupContentSize 弹出窗口的大小
     * @param popupMargin 弹出窗口的外边距
     * @param alignment 对齐方式
     *
     * @return 窗口左上角的位置
     */
    fun calculatePosition(
        anchorBounds: IntRect,
        windowBounds: IntRect,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
        popupMargin: IntRect,
        alignment: Align
    ): IntOffset

    /**
     * Start and End name no vertical side, while the Top and Bottom variants add one. Read them
     * with the layoutDirection given to calculatePosition.
     */
    enum class Align {
        Start, End, TopStart, TopEnd, BottomStart, BottomEnd
    }
}
