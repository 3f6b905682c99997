/*
 * Mirrors an in-progress back gesture onto one of two Animatables. Each new navigation transition
 * state is read through snapshotFlow, and for backward in-progress events the latest event's
 * progress is snapped onto backExpandProgress when an item is expanded, or onto backEnterProgress
 * otherwise. All other states are ignored, so this function never resets the values;
 * animateBackProgress does that.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.NavigationEventTransitionState
import androidx.navigationevent.compose.NavigationEventState
import io.github.dortalor.coui.kmp.basic.DropdownItem

/**
 * Observes [NavigationEventTransitionState] via snapshotFlow and snaps
 * `backExpandProgress` / `backEnterProgress` to the progress of each
 * backward back-swipe event.
 */
internal suspend fun collectBackTransition(
    backState: NavigationEventState<NavigationEventInfo.None>,
    backExpandProgress: Animatable<Float, AnimationVector1D>,
    backEnterProgress: Animatable<Float, AnimationVector1D>,
    expandedItemDelegate: MutableState<DropdownItem?>,
) {
    // The snapshotFlow never completes on its own, so this call suspends until the calling
    // coroutine is cancelled.
    snapshotFlow { backState.transitionState }
        .collect { transition ->
            when (transition) {
                is NavigationEventTransitionState.InProgress -> {
                    // -1 is the backward transition direction
                    val isExpandBack = transition.direction == -1
                    if (isExpandBack) {
                        // snapTo jumps without animating, so the value tracks the gesture; a
                        // progress of 0.4 sets the chosen Animatable to 0.4 at once.
                        val progress = transition.latestEvent.progress
                        // The expanded item is read again on each event, so if it changes
                        // mid-gesture, later events go to the other Animatable.
                        if (expandedItemDelegate.value != null) {
                            backExpandProgress.snapTo(progress)
                        } else {
                            backEnterProgress.snapTo(progress)
                        }
                    }
                }
                else -> Unit
            }
        }
}
