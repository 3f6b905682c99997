/*
 * Jumps the vertical offset straight to y and cancels any running animation on it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun swipeSnapToY(offsetY: Animatable<Float, AnimationVector1D>, y: Float) {
    offsetY.snapTo(y)
}
