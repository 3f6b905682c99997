/*
 * Grows the loading indicator's scale to full size over 550 ms with the caller's easing, matching
 * the alpha fade-in so both finish together.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun showLoadingScale(loadingScale: Animatable<Float, AnimationVector1D>, couiLoadingEasing: CubicBezierEasing) {
    loadingScale.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 550,
            easing = couiLoadingEasing
        )
    )
}
