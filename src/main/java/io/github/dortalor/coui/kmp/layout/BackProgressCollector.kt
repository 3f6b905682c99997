/*
 * Copies the progress of an in-progress back transition into an animatable by snapping, so the
 * value follows the gesture without animating.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.navigationevent.NavigationEventTransitionState
import kotlinx.coroutines.flow.FlowCollector

internal class BackProgressCollector(
    private val backProgress: Animatable<Float, AnimationVector1D>,
) : FlowCollector<NavigationEventTransitionState> {
    override suspend fun emit(value: NavigationEventTransitionState) {
        // Every other state or direction is ignored and the animatable keeps its last value, so
        // resetting it is up to the caller.
        if (value is NavigationEventTransitionState.InProgress && value.direction == -1) {
            backProgress.snapTo(value.latestEvent.progress)
        }
    }
}
