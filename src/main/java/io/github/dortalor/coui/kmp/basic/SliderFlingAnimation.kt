/*
 * Runs a fling from the slider's current value and feeds each step to the value-change callback
 * and to the motion state's fling step handler. The starting velocity is clamped to plus or minus
 * FlingMaxVelocity, and motion.isFlinging stays true for the whole run.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlin.ranges.ClosedFloatingPointRange

internal suspend fun flingSlider(
    motion: SliderMotionState,
    velocity: Float,
    trackLength: Float,
    currentValue: State<Float>,
    currentValueRange: State<ClosedFloatingPointRange<Float>>,
    currentReverse: State<Boolean>,
    scope: CoroutineScope,
    currentFractionToValue: State<(Float) -> Float>,
    onValueChangeState: State<(Float) -> Unit>,
    currentStartFromMiddle: State<Boolean>,
    onValueChangeFinishedState: State<(() -> Unit)?>,
) {
    motion.isFlinging = true
    try {
        val startFraction = valueToFraction(currentValue.value, currentValueRange.value)
        val clampedVelocity = velocity.coerceIn(-FlingMaxVelocity, FlingMaxVelocity)

        // The fling runs in visual fractions; the callback maps them back to value space
        // when the direction is reversed.
        flingSliderTrack(
            startFraction,
            clampedVelocity,
            trackLength,
            currentReverse.value,
        ) { visualFraction, trackVelocity ->
            val newValue = currentFractionToValue.value(
                if (currentReverse.value) 1f - visualFraction else visualFraction,
            )
            // The callbacks, range and reverse flag are read through State on each step, so
            // updates made mid-fling are used right away.
            onValueChangeState.value(newValue)
            motion.onFlingStep(
                valueToFraction(newValue, currentValueRange.value),
                trackVelocity,
                currentStartFromMiddle.value,
                scope,
            )
        }
        // This line runs only when the fling finishes normally, so a cancelled or failing fling
        // skips the finished callback.
        onValueChangeFinishedState.value?.invoke()
    } finally {
        // The flag is reset in finally, so it is cleared even when the fling is cancelled.
        motion.isFlinging = false
    }
}
