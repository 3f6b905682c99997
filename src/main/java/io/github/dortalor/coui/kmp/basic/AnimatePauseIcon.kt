/*
 * Plays the pause icon's entrance. It snaps the scale to PauseIconMinScale and the alpha to zero,
 * waits 200 ms, then eases both to 1 over 300 ms.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.tween

import io.github.dortalor.coui.kmp.anim.COUIInEaseEasing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.animatePauseIcon(animation: CircularProgressStateAnimation) {
    animation.pauseIconScale.snapTo(PauseIconMinScale)
    animation.pauseIconAlpha.snapTo(0f)

    delay(200L)

    // The scale animation is launched in the receiver scope so it runs alongside the alpha
    // animation. The function returns when the alpha animation finishes and does not wait for this
    // job.
    launch {
        animation.pauseIconScale.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 300,
                easing = COUIInEaseEasing,
            ),
        )
    }

    animation.pauseIconAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 300,
            easing = COUIInEaseEasing,
        ),
    )
}
