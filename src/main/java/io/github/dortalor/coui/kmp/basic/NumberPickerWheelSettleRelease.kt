/*
 * Finishes a wheel gesture by passing all its arguments unchanged, and in the same order, to
 * settle. The State holders are passed through as they are, so settle reads the newest wheel
 * settings and callbacks itself.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect

internal suspend fun releaseAndSettle(
    position: Animatable<Float, AnimationVector1D>,
    tracker: NumberPickerTracker,
    latestCanWrap: State<Boolean>,
    latestItemCount: State<Int>,
    latestPerformHaptic: State<(CouiHapticEffect, Float) -> Unit>,
    latestMaxFlingVelocity: State<Float>,
    latestPlayClick: State<() -> Unit>,
    latestOnValueChange: State<(Int) -> Unit>,
    latestIgnoredIndex: State<Int>,
    latestRangeStart: State<Int>,
) {
    settle(
        position,
        tracker,
        latestCanWrap,
        latestItemCount,
        latestPerformHaptic,
        latestMaxFlingVelocity,
        latestPlayClick,
        latestOnValueChange,
        latestIgnoredIndex,
        latestRangeStart,
    )
}
