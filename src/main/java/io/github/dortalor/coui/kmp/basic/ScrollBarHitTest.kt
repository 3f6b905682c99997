package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal object ScrollBarHitTest {
    /**
     * Whether [position] lies in the touch strip, [touchTargetPx] wide, along the edge where the
     * bar is drawn: bottom for horizontal, left for RTL vertical, right otherwise.
     */
    fun isInStrip(
        isVertical: Boolean,
        scope: PointerInputScope,
        touchTargetPx: Float,
        rtl: Boolean,
        position: Offset,
    ): Boolean =
        if (!isVertical) {
            position.y >= scope.size.height - touchTargetPx
        } else if (rtl) {
            position.x <= touchTargetPx
        } else {
            position.x >= scope.size.width - touchTargetPx
        }
}
