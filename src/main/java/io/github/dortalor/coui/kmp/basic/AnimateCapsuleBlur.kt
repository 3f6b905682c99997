/*
 * Suspends while a spring animation moves the capsule blur radius to its target, returning when
 * the Animatable settles there or the calling coroutine is cancelled.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.effect.TouchMotion

private suspend fun animateCapsuleBlur(
    blur: Animatable<Float, AnimationVector1D>,
    visible: Boolean,
) {
    // 显示时模糊归零，隐藏时过渡到隐藏态模糊半径。
    blur.animateTo(
        targetValue = if (visible) 0f else FloatingNavigationBarDefaults.hiddenBlurRadiusPx,
        animationSpec = TouchMotion.spring(0.3f, 0f, 0.01f),
    )
}
