/*
 * Wraps a spotlight glow at one pointer-down position as a suspend action.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.input.pointer.PointerInputChange

import io.github.dortalor.coui.kmp.effect.SpotLightState

import kotlinx.coroutines.CoroutineScope

private class SpotlightGlowAction(
    private val spotlight: SpotLightState,
    private val down: PointerInputChange
) : suspend (CoroutineScope) -> Unit {
    /**
     * Uses only the stored down position, since later pointer movement is not passed in.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        spotlight.glow(down.position)
    }
}
