/*
 * Tracks one pointer gesture at a time on a popup list from the Initial pass, so events still
 * reach the children. A press asks host.onDown for a row, and a miss ignores the gesture until the
 * next press. Another finger cancels the gesture, and a release commits through onUp. Vertical
 * drift past the slop cancels unless selection is dynamic. After a long press, moves go to
 * relaySubMenuMove, and once another host takes over, later release or cancel goes to that host
 * and to the relay's sub panel.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

/**
 * 列表弹窗在 Initial pass 上的手势（不消耗按下与移动）。
 *
 * 按下交给 [host] 选中行；非动态选择时竖向移动超过 [touchSlop] 即取消；
 * 长按触发后移动经 [relay] 转发给子菜单，抬起时由被转发的面板处理。
 */
internal class PopupListGestureHandler(
    /** 非空且子面板不可交互时，本次按下不跟手。 */
    private val subRelay: PopupGestureRelay?,
    private val host: PopupListGestureHost,
    private val scope: CoroutineScope,
    private val performLongPressHaptic: () -> Unit,
    /** 长按后转发移动/抬起/取消的目标。 */
    private val relay: PopupGestureRelay?,
    private val performHaptic: (CouiHapticEffect) -> Unit,
    private val touchSlop: Float,
) {
    suspend fun PointerInputScope.run() {
        awaitPointerEventScope {
            while (true) {
                // requireUnconsumed = false lets tracking start even on a press that another
                // handler already consumed.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)

                if (subRelay != null && !subRelay.subInteractive) {
                    // 子面板不可交互 → 不跟手，等所有手指抬起后重新等待按下
                    do {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                    } while (event.changes.any { it.pressed })
                    continue
                }
                val downY = down.position.y
                val downRow = host.onDown(down.position.x, downY, scope)
                // 没按在行上时不跟手
                var tracking = downRow != null
                val longPress = PopupLongPressTracker(host, scope, performLongPressHaptic)
                longPress.update(down.position)
                var relayed: PopupListGestureHost? = null

                while (tracking) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // If the original pointer is missing from this event, tracking ends without
                    // calling cancel or onUp on any host.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (event.changes.size > 1) { // 多指 → 取消
                        host.cancel(scope)
                        if (relayed != null) {
                            // This falls back to this handler's scope when the relayed host has
                            // none.
                            relayed.cancel(relayed.scope ?: scope)
                            relay?.subPanel?.cancel()
                        }
                        break
                    }

                    if (change.changedToUpIgnoreConsumed()) {
                        if (relayed != null) {
                            // The sub panel gets the release first, at the point relayWindowPoint
                            // returns, and the relayed host then gets onUp.
                            relay?.subPanel?.up(
                                relayWindowPoint(host, change.position),
                                change.uptimeMillis,
                            )
                            relayed.onUp(relayed.scope ?: scope)
                        } else {
                            host.onUp(scope)
                        }
                        // Consuming the release in the Initial pass means that handlers later in
                        // dispatch see it as already consumed.
                        change.consume()
                        break
                    }

                    if (longPress.triggered) {
                        val wasRelayed = relayed != null
                        // A non-null result means another host now owns the gesture. This host
                        // gets yield only on the first handoff, and continue skips the selection
                        // and slop checks.
                        relayed = relaySubMenuMove(
                            relay,
                            host,
                            relayed,
                            change.position,
                            change.uptimeMillis,
                            scope,
                            performHaptic,
                        )
                        if (relayed != null) {
                            if (!wasRelayed) {
                                host.yield(scope)
                            }
                            continue
                        }
                    }

                    val y = change.position.y
                    if (host.isDynamicSelection) {
                        if (host.onMoveTo(change.position.x, y, scope)) {
                            performHaptic(CouiHapticEffect.Switch)
                        }
                    } else if (abs(y - downY) > touchSlop) {
                        host.cancel(scope)
                        tracking = false
                    }
                    // Feeding the tracker only while tracking keeps it from seeing the move that
                    // caused the cancel.
                    if (tracking) {
                        longPress.update(change.position)
                    }
                }
                longPress.stop()
            }
        }
    }
}
