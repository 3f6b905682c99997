/*
 * Sets touching true from the first press until every pointer is released, reading events in the
 * Initial pass before children handle them.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown

internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.trackTouching(
    touching: androidx.compose.runtime.MutableState<Boolean>
) {
    // requireUnconsumed = false counts a press even if it was already consumed.
    awaitFirstDown(requireUnconsumed = false, pass = androidx.compose.ui.input.pointer.PointerEventPass.Initial)
    touching.value = true
    var event = awaitPointerEvent(androidx.compose.ui.input.pointer.PointerEventPass.Initial)
    // 直到所有指针都抬起为止
    while (event.changes.any { it.pressed }) {
        event = awaitPointerEvent(androidx.compose.ui.input.pointer.PointerEventPass.Initial)
    }
    touching.value = false
}
