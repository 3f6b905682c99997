/*
 * Consumes each pointer change that has just gone down, on the Main pass, in an endless loop, so
 * that handlers later in dispatch see every new press as already consumed.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed

/**
 * 在 Main pass 消耗所有新的按下事件。
 */
private object ConsumePopupTouches : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                event.changes.forEach { change ->
                    if (change.changedToDownIgnoreConsumed()) {
                        change.consume()
                    }
                }
            }
        }
    }
}
