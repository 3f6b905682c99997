/*
 * Suspends while it fades an alpha Animatable over 200 ms, to 1 when visible or to 0 when hidden,
 * easing in with move-ease and out with standard easing.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun cameraEffectAlphaAnimation(
    alpha: Animatable<Float, AnimationVector1D>,
    visible: Boolean,
) = alpha.animateTo(
    targetValue = if (visible) 1f else 0f,
    animationSpec = tween(
        durationMillis = 200,
        easing = if (visible) CameraButtonMoveEaseEasing else CameraButtonStandardEasing,
    ),
)
