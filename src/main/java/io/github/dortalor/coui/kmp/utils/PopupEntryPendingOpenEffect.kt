/*
 * Starts a deferred open once the current transition has settled, clearing the pending flag so the
 * open fires only once.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.MutableState

internal fun runPopupEntryPendingOpenEffect(
    visibleState: MutableTransitionState<Boolean>,
    pendingOpen: MutableState<Boolean>
) {
    if (pendingOpen.value && visibleState.isIdle) {
        pendingOpen.value = false
        visibleState.targetState = true
    }
}
