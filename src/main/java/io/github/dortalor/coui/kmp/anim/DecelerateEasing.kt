/*
 * Decelerating easing curve that mirrors AccelerateEasing: 1 − (1 − fraction)^(2·factor), so
 * factor 1 maps 0.5 to 0.75.
 */
package io.github.dortalor.coui.kmp.anim

import androidx.compose.animation.core.Easing
import kotlin.math.pow

class DecelerateEasing(private val factor: Float = 1.0f) : Easing {
    override fun transform(fraction: Float): Float {
        return if (factor == 1.0f) {
            1.0f - (1.0f - fraction) * (1.0f - fraction)
        } else {
            1.0f - (1.0f - fraction).toDouble().pow((2.0f * factor).toDouble()).toFloat()
        }
    }
}
