/*
 * Tracks one pointer, even an already consumed down, from press to release. The spotlight glows at
 * the down point, follows each move and goes out at the end. Each call is launched on the scope,
 * so the loop never waits on animations.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp

import io.github.dortalor.coui.kmp.effect.SpotLightState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.spotlightGesture(
    scope: CoroutineScope,
    spotlight: SpotLightState,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    scope.launch { spotlight.glow(down.position) }
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        // A missing change also ends the gesture.
        if (change == null || change.changedToUp() || !change.pressed) {
            scope.launch { spotlight.extinguish() }
            break
        }
        scope.launch { spotlight.follow(change.position) }
    }
}
