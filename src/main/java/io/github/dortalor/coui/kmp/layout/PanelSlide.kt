/*
 * Springs dragOffsetY to targetPx and carries the fling velocity into the animation.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class PanelSlide(
    private val dragOffsetY: Animatable<Float, AnimationVector1D>,
    private val targetPx: Float,
    private val fraction: Float,
    private val velocity: Float,
) {
    suspend fun slide() {
        dragOffsetY.animateTo(
            targetPx,
            animationSpec = panelSpring(fraction * 0.19f + 0.18f),
            initialVelocity = velocity,
        )
    }
}
