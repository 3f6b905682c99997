/*
 * Records the PointerId of each gesture's first down into slot 0 of an array shared with
 * QuickDeletePointerHandler, which reads and then clears that slot.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TrailingIconsPointerHandler(
    private val quickDeleteDown: Array<PointerId?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // 在 Initial pass 先于子节点记下本次 down 的 PointerId，
            // 供 innerButtonPressed 的 handler 判断这次 down 是否由此处接管。
            val down = awaitFirstDown(
                requireUnconsumed = false,
                pass = PointerEventPass.Initial,
            )
            // The slot holds only the latest down and is overwritten on every gesture, even if the
            // reader has not cleared it yet. The block then returns without consuming anything.
            quickDeleteDown[0] = down.id
        }
    }
}
