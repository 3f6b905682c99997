/*
 * Animates a step button's alpha down to half opacity over 200 ms, suspending until the animation
 * finishes or is interrupted.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun dimStepButton(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(
        targetValue = 0.5f,
        animationSpec = tween(200, easing = ZoomStandardEasing),
    )
}
