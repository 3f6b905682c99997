/*
 * Holds the animated state of a spot light: a progress value, a position and an extinguishing
 * flag. glow jumps to a point and springs progress up to 1. follow only springs the position, and
 * extinguish sets the flag and springs progress back to 0.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/**
 * 聚光灯状态类。
 *
 * 持有光源动画的核心状态。
 */
class SpotLightState {
    /** 动画进度：0→1（光源点亮）, 1→0（光源熄灭） */
    val progress = Animatable(0f)

    /** 光源当前位置 */
    val position = Animatable(Offset.Zero, Offset.VectorConverter)

    /** 当前是否处于熄灭状态 */
    var extinguishing by mutableStateOf(false)
        private set

    /** 激活光源：设置位置 + 从 0→1 动画 */
    suspend fun glow(at: Offset) {
        // The flag is cleared before the suspending animation starts, so readers see the lighting
        // state for the whole rise.
        extinguishing = false
        // snapTo moves the position without animating, so the light appears directly at the touch
        // point.
        position.snapTo(at)
        progress.animateTo(
            targetValue = 1f,
            animationSpec = spring(dampingRatio = 1f, stiffness = 1754.6f),
        )
    }

    /** 跟随手指（以弹簧动画更新位置，不重启进度动画） */
    suspend fun follow(to: Offset) {
        position.animateTo(
            targetValue = to,
            animationSpec = spring(dampingRatio = 0.85f, stiffness = 322.27f),
        )
    }

    /** 熄灭：从当前进度衰减到 0 */
    suspend fun extinguish() {
        // The flag is set first, and animateTo on the same Animatable cancels any running glow, so
        // the decay starts from the current progress.
        extinguishing = true
        progress.animateTo(
            targetValue = 0f,
            animationSpec = spring(dampingRatio = 1f, stiffness = 246.74f),
        )
    }
}
