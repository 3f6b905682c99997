package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset

/**
 * 指向窗口内目标 owner 的 PopupRelay 投递句柄。
 */
interface PopupRelayTarget {
    /**
     * 投递按下事件。
     */
    fun down(windowPosition: Offset, uptimeMillis: Long)

    /**
     * 投递拖动事件。
     */
    fun move(windowPosition: Offset, uptimeMillis: Long)

    /**
     * 投递抬起事件。
     */
    fun up(windowPosition: Offset, uptimeMillis: Long)

    /**
     * 投递取消。
     */
    fun cancel()
}
