/*
 * Pointer input handler that runs spotlightGesture once per gesture. awaitEachGesture restarts it
 * after every release, so each new touch lights the spotlight again using the held scope and
 * state.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import io.github.dortalor.coui.kmp.effect.SpotLightState

import kotlinx.coroutines.CoroutineScope

private class SpotlightPointerHandler(
    private val scope: CoroutineScope,
    private val spotlight: SpotLightState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            spotlightGesture(scope, spotlight)
        }
    }
}
