/*
 * Fades the ring alpha up to 1 with ease-out over 200 ms, after a 200 ms start delay, and suspends
 * until the fade ends.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.tween

import io.github.dortalor.coui.kmp.anim.COUIOutEaseEasing

internal suspend fun fadeInRingAlpha(animation: CircularProgressStateAnimation) {
    animation.ringAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 200,
            delayMillis = 200,
            easing = COUIOutEaseEasing,
        ),
    )
}
