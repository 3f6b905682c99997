package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable

/** Scale the pause icon grows from when it appears (see animatePauseIcon). */
internal const val PauseIconMinScale = 0.5f

// 状态动画
internal class CircularProgressStateAnimation {
    /**
     * Starts with the ring fully shown, pause icon hidden, no error.
     */
    val ringAlpha = Animatable(1f)
    val pauseIconAlpha = Animatable(0f)
    val pauseIconScale = Animatable(1f)
    val error = Animatable(0f)
}
