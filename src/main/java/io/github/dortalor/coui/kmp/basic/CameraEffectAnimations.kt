/*
 * Starts the alpha and scale animations as sibling coroutines in the receiver scope, both aimed at
 * the same visibility.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Runs the alpha and scale animations concurrently; returns the scale job.
internal fun CoroutineScope.cameraEffectAnimations(
    alpha: Animatable<Float, AnimationVector1D>,
    visible: Boolean,
    scale: Animatable<Float, AnimationVector1D>,
): Job {
    launch { cameraEffectAlphaAnimation(alpha = alpha, visible = visible) }
    // Joining or cancelling the returned job affects only the scale; the alpha coroutine keeps
    // running on its own.
    return launch { cameraEffectScaleAnimation(scale = scale, visible = visible) }
}
