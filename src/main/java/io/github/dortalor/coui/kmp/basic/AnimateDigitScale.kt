/*
 * Suspends while a caller-owned digit scale animates to 1 over a fixed tween; the caller sets the
 * starting scale.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private const val NumberAnimDurationMillis = 350

// 数字出现动画（缩放到 1.0）
private suspend fun animateDigitScale(
    digitScale: Animatable<Float, AnimationVector1D>
) {
    // Returns only once the scale reaches 1, and cancelling the calling coroutine stops it
    // partway.
    digitScale.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = NumberAnimDurationMillis,
            easing = MoveEase
        )
    )
}
