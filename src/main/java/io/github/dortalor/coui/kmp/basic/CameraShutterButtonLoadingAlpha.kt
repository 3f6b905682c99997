/*
 * Fades loadingAlpha from its current value to 1 over 300 ms with ShutterMoveEasing, suspending
 * until the animation finishes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateLoadingAlpha(
    loadingAlpha: Animatable<Float, AnimationVector1D>,
) {
    loadingAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 300,
            easing = ShutterMoveEasing,
        ),
    )
}
