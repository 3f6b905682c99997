/*
 * Fades the ring alpha linearly to 0 over 200 ms, like the fade-in but without its start delay.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun fadeOutRingAlpha(animation: CircularProgressStateAnimation) {
    animation.ringAlpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 200,
            easing = LinearEasing,
        ),
    )
}
