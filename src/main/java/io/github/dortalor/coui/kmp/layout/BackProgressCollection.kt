/*
 * Mirrors the back gesture's transition state into a progress animatable by watching that state as
 * a snapshot flow.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.snapshotFlow
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationEventState

internal suspend fun NavigationEventState<NavigationEventInfo.None>.collectBackProgress(
    backProgress: Animatable<Float, AnimationVector1D>,
) {
    // Never returns normally, since a snapshot flow runs until the collecting coroutine is
    // cancelled.
    snapshotFlow { transitionState }.collect(BackProgressCollector(backProgress))
}
