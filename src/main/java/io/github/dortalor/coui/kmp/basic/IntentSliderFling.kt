/*
 * Continues a released drag as a fling and reports each step the way a drag does. The current
 * value becomes a fraction of its range, and flingSliderTrack then produces per-frame visual
 * fractions. Each visual fraction is mirrored for RTL, mapped back into the range and passed to
 * report with the follow-hand spec. The State wrappers are read at each use, so a range, direction
 * or callback that changes mid-fling takes effect on the next frame. The finish callback runs
 * once, after the fling returns.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.State
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import kotlin.ranges.ClosedFloatingPointRange

internal suspend fun intentSliderFling(
    velocity: Float,
    length: Float,
    currentValue: State<Float>,
    currentValueRange: State<ClosedFloatingPointRange<Float>>,
    currentRtl: State<Boolean>,
    state: IntentSliderState,
    feedback: SeekBarFeedbackState,
    couiHaptic: (CouiHapticEffect) -> Unit,
    onValueChangeState: State<(Float) -> Unit>,
    currentHapticEffect: State<SliderDefaults.SliderHapticEffect>,
    onValueChangeFinishedState: State<(() -> Unit)?>,
) {
    val currentFraction = valueToFraction(
        currentValue.value,
        currentValueRange.value
    )
    // Caps the speed handed to flingSliderTrack, keeping the sign; for example -12000 becomes
    // -8000 and 500 is unchanged.
    val initialVelocity = velocity.coerceIn(-8_000f, 8_000f)
    // reverse follows RTL, so the callback works in visual terms and the fraction is flipped back
    // before it is mapped to a value.
    flingSliderTrack(
        startFraction = currentFraction,
        velocity = initialVelocity,
        trackLength = length,
        reverse = currentRtl.value,
    ) { visualFraction, _ ->
        val semanticFraction = if (currentRtl.value) {
            // In RTL a visual fraction of 0.25 is a semantic fraction of 0.75.
            1f - visualFraction
        } else {
            visualFraction
        }
        val nextValue = fractionToValue(currentValueRange, semanticFraction)
        report(
            state,
            feedback,
            couiHaptic,
            currentValue,
            onValueChangeState,
            currentValueRange,
            currentHapticEffect,
            nextValue,
            IntentFollowHandAnimationSpec,
        )
    }
    // Runs only after flingSliderTrack returns, and only if a finish callback is set.
    onValueChangeFinishedState.value?.invoke()
}

private fun fractionToValue(
    valueRange: State<ClosedFloatingPointRange<Float>>,
    fraction: Float,
): Float {
    val range = valueRange.value
    // The fraction is clamped first, so overshoot lands on a bound: with range 0..100, a fraction
    // of 1.2 gives 100 and 0.3 gives 30.
    return range.start + fraction.coerceIn(0f, 1f) * (range.endInclusive - range.start)
}

/**
 * Reports [nextValue] the way a drag does: [spec] is left for the visual transition unless the
 * value is unchanged, and while dragging the haptic steps play.
 */
private fun report(
    state: IntentSliderState,
    feedback: SeekBarFeedbackState,
    couiHaptic: (CouiHapticEffect) -> Unit,
    currentValue: State<Float>,
    onValueChangeState: State<(Float) -> Unit>,
    currentValueRange: State<ClosedFloatingPointRange<Float>>,
    currentHapticEffect: State<SliderDefaults.SliderHapticEffect>,
    nextValue: Float,
    spec: AnimationSpec<Float>,
) {
    // The spec is stored on the state before onValueChange runs, so it is already set when the
    // callback sees the new value.
    state.pendingSpec = if (nextValue == currentValue.value) null else spec
    onValueChangeState.value(nextValue)
    if (state.isDragging) {
        feedback.perform(valueToFraction(nextValue, currentValueRange.value), 0, true, currentHapticEffect.value, couiHaptic)
    }
}
