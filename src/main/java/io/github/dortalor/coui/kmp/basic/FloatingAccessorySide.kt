package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Size

import io.github.dortalor.coui.kmp.effect.TouchMotion

/**
 * One side of a floating accessory: its measured size and its scale animation.
 */
class FloatingAccessorySide {
    var size = Size.Zero
    /**
     * Starts at the hidden scale 0.5; 0.001 is the visibility threshold where animations end.
     */
    val scale = Animatable(0.5f, 0.001f)
    private var started = false

    suspend fun settleScale(active: Boolean) {
        // The first settle snaps to the target; later ones animate with a spring
        val target = if (active) 1f else 0.5f
        if (!started) {
            started = true
            scale.snapTo(target)
        } else {
            scale.animateTo(target, TouchMotion.spring(0.55f, 0.35f, 0.001f))
        }
    }

    /** Puts the side back at the hidden scale at once, so the next settle animates from there. */
    suspend fun snapToHidden() {
        started = true
        scale.snapTo(0.5f)
    }

    /**
     * True only when inactive and at rest near 0.5; 0.501 allows for that threshold.
     */
    fun settledHidden(active: Boolean): Boolean =
        !active && !scale.isRunning && scale.value <= 0.501f
}
