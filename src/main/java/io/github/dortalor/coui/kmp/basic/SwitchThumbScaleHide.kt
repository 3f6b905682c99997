/*
 * Shrinks the thumb's scale to zero over 433 ms with the caller's easing, which is shorter than
 * the 550 ms loading reveal.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun hideThumbScale(thumbScale: Animatable<Float, AnimationVector1D>, couiLoadingEasing: CubicBezierEasing) {
    thumbScale.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 433,
            easing = couiLoadingEasing
        )
    )
}
