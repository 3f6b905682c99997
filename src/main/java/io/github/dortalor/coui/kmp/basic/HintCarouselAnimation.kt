/*
 * Animates the given progress from its current value to 1 over 250 ms at constant speed, as a
 * suspend function of a CoroutineScope that returns when the animation ends.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

private class HintCarouselAnimation(
    private val outProgress: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        outProgress.animateTo(
            1f,
            tween(durationMillis = 250, easing = LinearEasing),
        )
    }
}
