/*
 * Loops without end over Main-pass pointer events and acts only when the first change is a mouse:
 * enter launches a show request, and exit dismisses unless the tooltip is persistent.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 持续监听 pointer event 中的鼠标 hover 状态，维护 tooltip 的显示与隐藏。
 */
internal suspend fun AwaitPointerEventScope.trackTooltipHover(
    scope: CoroutineScope,
    state: TooltipState,
) {
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Main)
        // Only the first pointer change decides whether the event counts as mouse input.
        val currentEvent = event.changes[0]
        if (currentEvent.type != PointerType.Mouse) {
            continue
        }

        when (event.type) {
            PointerEventType.Enter -> {
                scope.launch {
                    showTooltipOnInput(state)
                }
            }

            PointerEventType.Exit -> {
                // A persistent tooltip stays showing when the mouse leaves.
                if (!state.isPersistent) {
                    state.dismiss()
                }
            }
        }
    }
}
