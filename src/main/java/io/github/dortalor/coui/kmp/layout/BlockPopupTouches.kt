package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Keeps awaiting pointer events on the initial pass for as long as the input scope lives.
private val blockPopupTouches: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        while (true) {
            // Nothing is consumed here. The loop ends only when the pointer input coroutine is
            // cancelled.
            awaitPointerEvent(PointerEventPass.Initial)
        }
    }
}
