package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.exponentialDecay

/** Where [value] lies in [valueRange], from 0 to 1; an empty range gives 0. */
internal fun valueToFraction(value: Float, valueRange: ClosedFloatingPointRange<Float>): Float {
    val span = valueRange.endInclusive - valueRange.start
    return if (span == 0f) 0f else ((value - valueRange.start) / span).coerceIn(0f, 1f)
}

/**
 * Flings a thumb along a track of [trackLength] px from [startFraction] (of the value; mirrored
 * when [reverse]) with [velocity] px/s, decaying until it stops or hits an end. Each frame reports
 * the on-screen fraction and the current velocity to [onStep].
 */
internal suspend fun flingSliderTrack(
    startFraction: Float,
    velocity: Float,
    trackLength: Float,
    reverse: Boolean,
    onStep: (visualFraction: Float, velocity: Float) -> Unit,
) {
    if (trackLength <= 0f) return
    val start = (if (reverse) 1f - startFraction else startFraction) * trackLength
    AnimationState(start, velocity).animateDecay(exponentialDecay()) {
        val clamped = value.coerceIn(0f, trackLength)
        onStep(clamped / trackLength, this.velocity)
        if (clamped != value) cancelAnimation()
    }
}
