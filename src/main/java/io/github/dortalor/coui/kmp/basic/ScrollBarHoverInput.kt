/*
 * Opens a pointer-event scope and hands it to the hover tracker, passing the enclosing
 * PointerInputScope along for hit tests. The call suspends until it is cancelled.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.scrollBarHoverInput(
    isVertical: Boolean,
    touchTargetPx: Float,
    rtl: Boolean,
    isHovered: MutableState<Boolean>,
) {
    awaitPointerEventScope {
        trackScrollBarHover(isVertical, this@scrollBarHoverInput, touchTargetPx, rtl, isHovered)
    }
}
