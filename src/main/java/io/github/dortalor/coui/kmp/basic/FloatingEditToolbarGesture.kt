package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChangedIgnoreConsumed
import io.github.dortalor.coui.kmp.effect.SpotLightState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Unified touch session: one press tracks one item. The click fires only when the press is released
 * on the same enabled item, without having left the item's bounds (inflated by touch slop) and
 * without being consumed by a scroll.
 */
private suspend fun AwaitPointerEventScope.floatingEditToolbarGesture(
    feedbackEnabled: Boolean,
    state: FloatingEditToolbarState,
    scope: CoroutineScope,
    spotLightState: SpotLightState,
) {
    // Presses that children already consumed still start a session.
    val down = awaitFirstDown(requireUnconsumed = false)
    val spotLightEnabled = feedbackEnabled && state.touchFeedbackEnabled
    if (spotLightEnabled) {
        scope.launch { spotLightState.glow(down.position) }
    }

    val downItem = state.itemAt(down.position)
    // Inflate by touch slop so a small slide off the item does not cancel the click.
    val clickBounds = state.boundsAt(down.position)?.inflate(viewConfiguration.touchSlop)
    var canceledByScroll = false
    var offItem = false
    var upPosition: Offset? = null

    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer is gone, the session ends with no up position, so nothing is
        // clicked.
        val change = event.changes.find { it.id == down.id } ?: break
        // A consumed change that also moved means a scroll took over the press.
        if (change.isConsumed && change.positionChangedIgnoreConsumed()) {
            canceledByScroll = true
            break
        }

        if (!change.pressed) {
            upPosition = change.position
            break
        }

        // Once set, offItem stays set even if the pointer comes back inside the bounds.
        if (clickBounds != null && !clickBounds.contains(change.position)) {
            offItem = true
        }
        if (spotLightEnabled && change.position != change.previousPosition) {
            scope.launch { spotLightState.follow(change.position) }
        }
    }

    // The glow is turned off on every exit path, including a scroll cancel.
    if (spotLightEnabled) {
        scope.launch { spotLightState.extinguish() }
    }

    if (canceledByScroll || offItem) return
    // The click fires only if the up position maps to the same item as the down, and that item is
    // enabled.
    val clicked = upPosition?.let(state::itemAt)?.takeIf { it == downItem && it.enabled } ?: return
    clicked.onClick?.invoke()
}
