package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.lerp

@Composable
private fun rememberTopTipsCorner(
    cornerRadius: Dp,
    singleLineText: Boolean
): TopTipsCorner {
    // 1. 定义动画的目标值：0f 代表单行状态，1f 代表多行状态
    val targetProgress = if (singleLineText) 0f else 1f

    // 2. 创建一个 Animatable 来跟踪动画的进度
    val animationProgress = remember { Animatable(targetProgress) }

    // 3. 当目标值改变时，启动动画
    LaunchedEffect(targetProgress) {
        // 只有当前值与目标值不同时才启动动画
        if (animationProgress.value != targetProgress) {
            // Changing the key cancels any running animation, and animateTo resumes from the
            // current value, so a reversal mid-flight never jumps.
            animationProgress.animateTo(
                targetValue = targetProgress,
                animationSpec = tween(
                    durationMillis = CornerAnimDurationMillis,
                    easing = COUIEaseEasing
                )
            )
        }
    }

    // 4. 根据动画的进度插值计算出最终的圆角和权重
    // 如果外部传入了指定的圆角，则直接使用，不随动画变化
    if (cornerRadius != Dp.Unspecified) {
        // This runs after the effect is launched, so progress keeps tracking the line state even
        // while a fixed radius is returned.
        return TopTipsCorner(
            cornerRadius = cornerRadius,
            weight = TopTipsDefaults.weight
        )
    }

    // 动画计算：根据动画进度实时计算圆角和权重
    val progress = animationProgress.value
    // Progress 0 gives the single-line values and 1 the multi-line ones; at 0.5 both radius and
    // weight sit halfway.
    return TopTipsCorner(
        cornerRadius = lerp(
            TopTipsDefaults.singleLineCornerRadius,
            TopTipsDefaults.cornerRadius,
            progress
        ),
        weight = TopTipsDefaults.singleLineWeight + (TopTipsDefaults.weight - TopTipsDefaults.singleLineWeight) * progress
    )
}
