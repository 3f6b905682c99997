/*
 * Snaps the rotation back to zero, then spins it a full turn over 300 ms with
 * AccelerateDecelerateEasing.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun exposureResetRotation(rotation: Animatable<Float, AnimationVector1D>) {
    // Resetting first makes every call spin from 0 even when an earlier call left the value at
    // 360.
    rotation.snapTo(0f)
    rotation.animateTo(360f, tween(300, easing = AccelerateDecelerateEasing))
}
