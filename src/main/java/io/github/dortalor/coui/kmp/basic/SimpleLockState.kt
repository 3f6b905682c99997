/*
 * Holds Compose snapshot state for a six-dot lock display and plays its failure animation.
 * playFailure saves the shown count, sets failing, bumps hapticRequest, then over 800 ms linearly
 * drives shakeX and drops fallY to 250 before clearing all of it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

class SimpleLockState {
    internal var shownCount by mutableIntStateOf(0)
    internal var failing by mutableStateOf(false)
    internal var failCount = 0
    internal var shakeX by mutableFloatStateOf(0f)
    internal var fallY by mutableFloatStateOf(0f)
    /**
     * A counter rather than a flag, so each failure yields a new value.
     */
    internal var hapticRequest by mutableIntStateOf(0)
    internal val dots = Array(6) { SimpleLockDotState() }

    suspend fun playFailure() {
        // Saved because the finally block zeroes shownCount.
        failCount = shownCount
        failing = true
        hapticRequest++
        try {
            Animatable(0f).animateTo(1f, tween(800, easing = LinearEasing)) {
                shakeX = shakeAt(value)
                // At value 0.5, fallY is 125.
                fallY = value * 250f
            }
        } finally {
            // Reset the failure visuals even when the animation is cancelled.
            shakeX = 0f
            fallY = 0f
            failing = false
            dots.forEach { it.snap(false) }
            shownCount = 0
        }
    }
}
