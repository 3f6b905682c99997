/*
 * Disposal handle that emits a touch-select Exit for any interaction still recorded in the shared
 * lock.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.DisposableEffectResult

import io.github.dortalor.coui.kmp.utils.COUITouchSelectInteraction

private class BasicComponentSelectedDisposeResult(
    private val lock: BasicComponentSelectedLock,
    private val interactionSource: MutableInteractionSource,
) : DisposableEffectResult {
    override fun dispose() {
        val entered = lock.enter ?: return
        // Cleared first, so a repeated dispose returns early instead of emitting a second Exit.
        lock.enter = null
        interactionSource.tryEmit(COUITouchSelectInteraction.Exit(entered))
    }
}
