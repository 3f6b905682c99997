/*
 * Sets the progress value to the given value at once, with no animation, cancelling any animation
 * running on it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapProgressFinal(
    progress: Animatable<Float, AnimationVector1D>,
    p: Float,
) {
    progress.snapTo(p)
}
