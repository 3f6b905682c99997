/*
 * Drives a progress value with a spring and carries the last sampled velocity into the next
 * animation, so a retarget mid-flight stays smooth; fadeOut lets a rising layer reach a minimum
 * progress before fading to 0.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.animation.core.Animatable
import java.util.concurrent.CancellationException

class StateLayerAnimator {
    private val progress = Animatable(0f)
    private var target = 0f
    private var sampledVelocity = 0f

    val value: Float
        get() = progress.value

    suspend fun animateTo(target: Float) {
        // Read before anything changes, so an interrupted animation's last velocity seeds this
        // one.
        val initialVelocity = sampledVelocity
        this.target = target
        if (progress.value == target && initialVelocity == 0f) return
        progress.animateTo(
            targetValue = target,
            animationSpec = StateLayerSpring,
            initialVelocity = initialVelocity,
        ) { sampledVelocity = velocity }
        // Reset only when the animation completes; if cancelled, the last frame's velocity stays
        // for the next call.
        sampledVelocity = 0f
    }

    suspend fun snapTo(target: Float) {
        this.target = target
        sampledVelocity = 0f
        progress.snapTo(target)
    }

    suspend fun fadeOut(minProgress: Float) {
        if (target == 1f && progress.value < minProgress) {
            try {
                progress.animateTo(1f, StateLayerSpring, sampledVelocity) {
                    sampledVelocity = velocity
                    // Throwing this cancellation stops the spring early, so with minProgress 0.3
                    // the fade starts from about 0.3.
                    if (value >= minProgress) throw StateLayerThresholdReached()
                }
            } catch (e: StateLayerThresholdReached) {
                // 已达到最低可见进度，直接转入淡出
            }
        }
        animateTo(0f)
    }
}

private class StateLayerThresholdReached :
    CancellationException("State layer reached the minimum visible progress")
