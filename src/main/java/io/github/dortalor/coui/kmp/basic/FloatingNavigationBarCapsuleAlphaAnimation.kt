/*
 * Suspends while animating the capsule's alpha to 1 when visible or 0 when hidden.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.effect.TouchMotion

private suspend fun animateCapsuleAlpha(
    alpha: Animatable<Float, AnimationVector1D>,
    visible: Boolean,
) {
    // Returns only after the spring finishes.
    alpha.animateTo(
        targetValue = if (visible) 1f else 0f,
        animationSpec = TouchMotion.spring(0.2f, 0f, 0.001f),
    )
}
