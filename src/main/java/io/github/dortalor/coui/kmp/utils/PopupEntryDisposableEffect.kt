/*
 * On dispose, removes this popup from the shared list, but only once it is hidden.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PopupEntryDisposableEffect(
    private val popupState: COUIPopupUtils.PopupState,
    private val popupStates: SnapshotStateList<COUIPopupUtils.PopupState>
) : DisposableEffectResult {
    override fun dispose() {
        if (!popupState.showState.value) {
            // Matching by show-state identity removes every duplicate entry for the same popup.
            popupStates.removeAll { it.showState === popupState.showState }
        }
    }
}
