/*
 * Accelerating easing curve: the fraction is raised to twice the factor, so factor 1 gives
 * fraction squared, e.g. 0.5 maps to 0.25.
 */
package io.github.dortalor.coui.kmp.anim

import androidx.compose.animation.core.Easing
import kotlin.math.pow

class AccelerateEasing(private val factor: Float = 1.0f) : Easing {
    private val doubleFactor = 2.0f * factor

    override fun transform(fraction: Float): Float {
        return if (factor == 1.0f) {
            fraction * fraction
        } else {
            fraction.toDouble().pow(doubleFactor.toDouble()).toFloat()
        }
    }
}
