/*
 * When disposed, forces a still-shown popup to hidden so its state does not stay open.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.runtime.DisposableEffectResult

internal class PopupLayoutDisposableEffect(
    private val state: COUIPopupUtils.PopupState
) : DisposableEffectResult {
    override fun dispose() {
        if (state.showState.value) {
            state.showState.value = false
        }
    }
}
