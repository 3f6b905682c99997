/*
 * Keeps one delayed job for the long-clickable row under the pointer and asks the gesture host to
 * fire that row's long press when the delay expires. Moving within the same row keeps the job
 * running, while moving elsewhere restarts it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 弹窗列表的长按检测: 手指停在可长按的行上满 650ms 后触发该行的长按动作.
 */
internal class PopupLongPressTracker(
    private val host: PopupListGestureHost,
    private val scope: CoroutineScope,
    private val performHaptic: () -> Unit,
) {
    private var job: Job? = null
    private var target: PopupListItemHandle? = null
    var triggered = false
        private set

    fun update(position: Offset) {
        // After a successful trigger, all further updates are ignored. This class never resets
        // triggered.
        if (triggered) return
        val current = target
        if (current != null && current.contains(position.x, position.y)) return

        stop()
        val row = host.rowAt(position.x, position.y) ?: return
        if (!row.enabled || row.onLongClick == null) return

        target = row
        job = scope.launch {
            delay(POPUP_SUBMENU_LONG_PRESS_TIMEOUT_MILLIS)
            job = null
            target = null
            // The host can still refuse if the row is no longer its active item. In that case
            // triggered stays false and no haptic fires.
            if (host.onLongPress(row, scope)) {
                triggered = true
                performHaptic()
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        target = null
    }
}
