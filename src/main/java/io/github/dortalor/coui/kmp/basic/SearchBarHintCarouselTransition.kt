/*
 * Runs the hint carousel swap: the outgoing progress animates to 1 over 150 ms, and the incoming
 * progress waits 150 ms before animating to 1 over 250 ms, so the two run back to back.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 搜索提示词轮播的切换动画：出场进度与入场进度并行推进，
 * 入场进度延迟 150ms 后以 250ms 线性动画到 1。
 */
internal suspend fun animateHintCarouselSwap(
    outProgress: Animatable<Float, AnimationVector1D>,
    inProgress: Animatable<Float, AnimationVector1D>,
): Job = coroutineScope {
    // Both launches are children of coroutineScope, so the call suspends until both animations
    // finish, about 400 ms in all.
    launch {
        outProgress.animateTo(1f, tween(durationMillis = 150, easing = LinearEasing))
    }
    launch {
        delay(150)
        inProgress.animateTo(1f, tween(durationMillis = 250, easing = LinearEasing))
    }
}
