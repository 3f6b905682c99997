/*
 * Loops over every pointer event in the Initial pass and sets the hover flag again each time. The
 * flag is true only when some mouse pointer is inside the scroll bar's hit strip, so the value
 * always reflects the latest event.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType

internal suspend fun AwaitPointerEventScope.trackScrollBarHover(
    isVertical: Boolean,
    scope: PointerInputScope,
    touchTargetPx: Float,
    rtl: Boolean,
    isHovered: MutableState<Boolean>,
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // An Exit event forces false even if a change lies in the strip. Touch and stylus pointers
        // never count as hovering.
        val hoverIn = event.type != PointerEventType.Exit &&
            event.changes.any { change ->
                change.type == PointerType.Mouse &&
                    ScrollBarHitTest.isInStrip(isVertical, scope, touchTargetPx, rtl, change.position)
            }
        isHovered.value = hoverIn
    }
}
