/*
 * Jumps the wheel to a given position, which may be fractional, at once and without animation.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapToTarget(
    position: Animatable<Float, AnimationVector1D>,
    target: Float,
) {
    position.snapTo(target)
}
