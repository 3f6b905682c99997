/*
 * Holds measured search-bar layout values. Only rowRootX is Compose snapshot state, so writes to
 * the other fields notify no reader, and actionRect is recomputed on every read.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * 搜索栏的布局度量容器
 */
class SearchBarGeometry {
    /**
     * Stays NaN until a position is written.
     */
    var rowRootX by mutableFloatStateOf(Float.NaN)
    var inputRect: Rect = Rect.Zero
    var actionLocalRect: Rect = Rect.Zero
    var actionSlotWidth = 0
    var actionSlotOrigin: Offset = Offset.Zero

    // 动作区局部矩形平移到槽位原点后的矩形
    val actionRect: Rect
        get() = actionLocalRect.translate(actionSlotOrigin)
}
