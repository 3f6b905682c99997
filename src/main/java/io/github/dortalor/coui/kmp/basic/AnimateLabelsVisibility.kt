/*
 * Fades labels in over 250 ms, keeps them fully visible for one second, then fades them out over
 * 250 ms.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun animateLabelsVisibility(
    labelsVisibility: Animatable<Float, AnimationVector1D>,
) {
    labelsVisibility.animateTo(
        targetValue = 1f,
        animationSpec = tween(250, easing = ZoomLabelEasing),
    )
    // The whole call suspends about 1.5 seconds, and cancelling it during this delay leaves the
    // value at 1.
    delay(1000L)
    labelsVisibility.animateTo(
        targetValue = 0f,
        animationSpec = tween(250, easing = ZoomLabelEasing),
    )
}
