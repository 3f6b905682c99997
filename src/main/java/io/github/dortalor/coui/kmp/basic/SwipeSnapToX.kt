/*
 * Jumps the horizontal offset straight to x and cancels any running animation on it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun swipeSnapToX(offsetX: Animatable<Float, AnimationVector1D>, x: Float) {
    offsetX.snapTo(x)
}
