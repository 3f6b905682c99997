/*
 * Fades the loading indicator's alpha up to fully opaque over 550 ms with the caller's easing, and
 * suspends until the tween finishes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun showLoadingAlpha(loadingAlpha: Animatable<Float, AnimationVector1D>, couiLoadingEasing: CubicBezierEasing) {
    loadingAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 550,
            easing = couiLoadingEasing
        )
    )
}
