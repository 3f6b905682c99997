/*
 * Suspends while a spring animation moves the title alpha between 0 and 1, returning when it
 * settles or is cancelled; shrinking passes 0.2f as the first spring argument and expanding passes
 * 0.3f.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.effect.TouchMotion

internal suspend fun animateTitleAlpha(
    titleAlpha: Animatable<Float, AnimationVector1D>,
    shrinking: Boolean,
) {
    // 收缩时淡出标题，展开时淡入。
    titleAlpha.animateTo(
        targetValue = if (shrinking) 0f else 1f,
        animationSpec = TouchMotion.spring(
            if (shrinking) 0.2f else 0.3f,
            0f,
            0.001f,
        ),
    )
}
