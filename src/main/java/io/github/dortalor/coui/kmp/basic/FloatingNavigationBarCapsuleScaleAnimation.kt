/*
 * Suspends while springing the capsule's scale to 1 when visible, or down to
 * FloatingNavigationBarDefaults.hiddenScale when hidden.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.effect.TouchMotion

private suspend fun animateCapsuleScale(
    scale: Animatable<Float, AnimationVector1D>,
    visible: Boolean,
) {
    scale.animateTo(
        targetValue = if (visible) 1f else FloatingNavigationBarDefaults.hiddenScale,
        animationSpec = TouchMotion.spring(
            0.35f,
            0.35f,
            0.001f,
        ),
    )
}
