package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlin.ranges.ClosedFloatingPointRange

/**
 * Flings a vertical slider along its track from the current value, reporting
 * each intermediate value and calling the finished callback at the end.
 * [isFlinging] is true for the whole run, including the finished callback.
 */
internal suspend fun verticalSliderFling(
    velocity: Float,
    trackLength: Float,
    isFlinging: MutableState<Boolean>,
    currentValue: State<Float>,
    currentValueRange: State<ClosedFloatingPointRange<Float>>,
    currentReverse: State<Boolean>,
    onValueChangeState: State<(Float) -> Unit>,
    currentFractionToValue: State<(Float) -> Float>,
    onValueChangeFinishedState: State<(() -> Unit)?>,
) {
    // Set before the fling starts, so observers see it for the whole run, including the finished
    // callback.
    isFlinging.value = true
    try {
        // Velocity is clamped to ±FlingMaxVelocity, and its sign is flipped before the fling runs.
        flingSliderTrack(
                startFraction =
                        valueToFraction(
                                currentValue.value,
                                currentValueRange.value
                        ),
                velocity =
                        -velocity.coerceIn(
                            -FlingMaxVelocity,
                            FlingMaxVelocity
                        ),
                trackLength = trackLength,
                reverse = currentReverse.value,
            ) { fraction, _ ->
                val valueFraction = if (currentReverse.value) 1f - fraction else fraction
                // With reverse on, the track fraction is mirrored before conversion, so 0.2
                // becomes 0.8.
                val value =
                        currentFractionToValue.value(valueFraction)
                onValueChangeState.value(value)
            }
        onValueChangeFinishedState.value?.invoke()
    } finally {
        // Cleared even on cancellation or a throwing callback; a cancelled fling skips the
        // finished callback.
        isFlinging.value = false
    }
}
