/*
 * Tracks one pointer through a gesture. It hands the first down to IlluminateFirstDown, moves the
 * spotlight whenever that pointer changes position, and extinguishes the spotlight once the
 * pointer lifts or drops out of the event.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import io.github.dortalor.coui.kmp.effect.SpotLightState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TrackSpotlightGesture(
    private val scope: CoroutineScope,
    private val spotlight: SpotLightState,
) {

    suspend operator fun AwaitPointerEventScope.invoke() {
        // Passing requireUnconsumed = false lets tracking start even when another handler has
        // already consumed the down.
        val down = awaitFirstDown(requireUnconsumed = false)
        scope.launch { IlluminateFirstDown(spotlight, down)() }
        var event = awaitPointerEvent()
        while (true) {
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) break
            if (change.position != change.previousPosition) {
                val position = change.position
                // Launching on the scope keeps this loop reading events without waiting for the
                // spotlight to finish.
                scope.launch { FollowSpotlight(spotlight, position)() }
            }
            event = awaitPointerEvent()
        }
        scope.launch { ExtinguishSpotlight(spotlight)() }
    }
}
