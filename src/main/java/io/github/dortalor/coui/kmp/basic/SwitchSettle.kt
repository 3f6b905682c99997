/*
 * Snaps a released switch thumb to one end and reports the resulting checked state. It picks the
 * end from the fraction and velocity, then runs the attach spring. When the end state differs from
 * the current checked value, it calls the change callback and plays the switch haptic.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect

internal suspend fun PointerInputScope.settleSwitch(
    motion: SwitchMotionState,
    velocity: Float,
    currentChecked: State<Boolean>,
    currentOnCheckedChange: State<((Boolean) -> Unit)?>,
    currentCouiHaptic: State<(CouiHapticEffect) -> Unit>,
) {
    val travelPx = SwitchDefaults.Travel.toPx()
    // Velocity limit expressed in fractions of the thumb travel per second.
    val attachVelocityLimit =
        if (travelPx > 0f) SwitchMotion.transformVelocity.toPx() / travelPx else 0f
    val target = SwitchMotion.attachTarget(
        fraction = motion.fraction.value,
        velocity = velocity,
        velocityLimit = attachVelocityLimit,
    )
    motion.isAttaching = true
    try {
        motion.fraction.animateTo(
            targetValue = target,
            animationSpec = SwitchMotion.attachSpring,
            initialVelocity = velocity.coerceIn(-attachVelocityLimit, attachVelocityLimit),
        )
        // This reads the value the animation actually reached rather than the target. If the
        // animation is cancelled, this code is skipped.
        val settledChecked = motion.fraction.value >= 0.5f
        if (settledChecked != currentChecked.value) {
            currentOnCheckedChange.value?.invoke(settledChecked)
            currentCouiHaptic.value(CouiHapticEffect.Switch)
        }
        // The count only rises after a completed settle, because cancellation skips this line.
        motion.settleCount++
    } finally {
        // Both flags are cleared even on cancellation, so the switch never stays stuck in a
        // dragging or attaching state.
        motion.isAttaching = false
        motion.isDragging = false
    }
}
