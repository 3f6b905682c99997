/*
 * Adds a visible popup to the shared list; hidden popups are never removed here.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.runtime.MutableState

internal fun runPopupLayoutVisibilityEffect(
    visible: MutableState<Boolean>,
    popupStates: MutableList<COUIPopupUtils.PopupState>,
    state: COUIPopupUtils.PopupState
) {
    if (visible.value) {
        // The identity check on the show state keeps repeated runs from adding duplicate entries.
        if (popupStates.none { it.showState === state.showState }) {
            popupStates.add(state)
        }
    }
}
