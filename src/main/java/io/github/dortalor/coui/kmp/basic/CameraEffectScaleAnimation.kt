/*
 * Suspends while it scales an Animatable over 200 ms, to 1 when visible or to
 * CameraEffectButtonDefaults.HiddenScale when hidden, using move-ease easing in both directions.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun cameraEffectScaleAnimation(
    scale: Animatable<Float, AnimationVector1D>,
    visible: Boolean,
) = scale.animateTo(
    targetValue = if (visible) 1f else CameraEffectButtonDefaults.HiddenScale,
    animationSpec = tween(
        durationMillis = 200,
        easing = CameraButtonMoveEaseEasing,
    ),
)
