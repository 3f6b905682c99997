package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.PointerType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 在 initial pass 上处理一次 pointer gesture：触摸或手写笔长按时显示 tooltip。
 */
internal suspend fun AwaitPointerEventScope.awaitTooltipGesture(
    scope: CoroutineScope,
    state: TooltipState,
) {
    val down = awaitFirstDown(pass = PointerEventPass.Initial)
    val isLongPressGestureType = down.type == PointerType.Touch || down.type == PointerType.Stylus
    if (!isLongPressGestureType) {
        return
    }

    // Only the timeout marks a long press. If the pointer is released first, the result is false
    // and no tooltip is shown.
    val shouldLaunchLongPress = try {
        withTimeout(viewConfiguration.longPressTimeoutMillis) {
            waitForUpOrCancellation(PointerEventPass.Initial)
        }
        false
    } catch (_: PointerEventTimeoutCancellationException) {
        true
    }

    if (!shouldLaunchLongPress) {
        return
    }

    // Launched in the outer scope so this gesture can keep reading events while the tooltip is
    // shown.
    scope.launch {
        showTooltipOnInput(state)
    }

    // 长按超时后，消费下一次 pointer event 的全部变化。
    val up = awaitPointerEvent(pass = PointerEventPass.Initial)
    up.changes.forEach { it.consume() }
}
