/*
 * Fades the pause icon alpha linearly to 0 over 200 ms, suspending until the animation completes
 * or is cancelled.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun fadeOutPauseIconAlpha(animation: CircularProgressStateAnimation) {
    animation.pauseIconAlpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 200,
            easing = LinearEasing,
        ),
    )
}
