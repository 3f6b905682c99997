/*
 * Animates the alpha back to full opacity over 340 ms, slower than the 200 ms dim, suspending
 * until finished or interrupted.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun restoreStepButton(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(340, easing = ZoomStandardEasing),
    )
}
