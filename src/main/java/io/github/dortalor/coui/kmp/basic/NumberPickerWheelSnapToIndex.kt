/*
 * Jumps the wheel to a whole index at once, without animation: index 3 becomes position 3.0.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapToIndex(
    position: Animatable<Float, AnimationVector1D>,
    currentIndex: Int,
) {
    position.snapTo(currentIndex.toFloat())
}
