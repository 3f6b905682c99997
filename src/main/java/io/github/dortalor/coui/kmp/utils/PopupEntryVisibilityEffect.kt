/*
 * Drives the enter and exit transition from the popup's show state, remembering the last target so
 * that a reopen during a closing animation is queued for the pending-open effect.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.MutableState

internal fun runPopupEntryVisibilityEffect(
    popupState: COUIPopupUtils.PopupState,
    visibleState: MutableTransitionState<Boolean>,
    lastTarget: MutableState<Boolean>,
    pendingOpen: MutableState<Boolean>
) {
    val newTarget = popupState.showState.value
    if (newTarget) {
        // While a closing transition is still running, defer the reopen until it settles.
        if (!visibleState.isIdle && !lastTarget.value) {
            pendingOpen.value = true
        } else {
            visibleState.targetState = true
        }
    } else {
        // Closing cancels any queued reopen, so it cannot fire after the popup hides.
        pendingOpen.value = false
        visibleState.targetState = false
    }
    lastTarget.value = newTarget
}
