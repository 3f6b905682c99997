/*
 * Marks innerButtonPressed true while a gesture is held, but only when a child already consumed
 * the down and the trailing-icons handler did not record it in slot 0 of the shared array. That
 * handler writes the slot on the Initial pass, so the id is already there when this awaitFirstDown
 * sees the same down on its default Main pass.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class QuickDeletePointerHandler(
    private val quickDeleteDown: Array<PointerId?>,
    private val innerButtonPressed: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val wasQuickDelete = quickDeleteDown[0] == down.id
            // Clearing the slot on every gesture stops an id from an earlier gesture from matching
            // a later down.
            quickDeleteDown[0] = null
            // 只有 down 已被消费、且不是 trailing icon 记下的那次 down 时，
            // 才在按下期间标记 innerButtonPressed。
            if (!down.isConsumed || wasQuickDelete) return@awaitEachGesture
            innerButtonPressed.value = true
            // Ends only on an event where no pointer is still pressed, so with several fingers
            // down the flag stays true until the last one lifts.
            while (true) {
                val event = awaitPointerEvent()
                if (event.changes.none { it.pressed }) break
            }
            innerButtonPressed.value = false
        }
    }
}
