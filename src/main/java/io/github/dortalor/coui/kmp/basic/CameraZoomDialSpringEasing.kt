/*
 * An Easing that evaluates a spring's step response. Its angular frequency comes from the response
 * period, and its damping ratio is 1 − bounce. The output is divided by its value at t = 1 so the
 * curve ends exactly at 1.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Easing
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Spring-shaped easing, normalized so that it reaches 1 at the end of the animation.
 */
internal class CameraZoomDialSpringEasing(response: Double, bounce: Double) : Easing {
    private val omega = 2.0 * PI / response
    private val damping = 1.0 - bounce
    /**
     * Declared after omega and damping so raw can use them; it falls back to 1 when raw(1) is zero
     * or NaN, to avoid a bad division.
     */
    private val end = raw(1.0).takeIf { it != 0.0 && !it.isNaN() } ?: 1.0

    private fun raw(t: Double): Double {
        val time = t.coerceAtLeast(0.0)
        val decay = exp(-damping * omega * time)
        return if (damping < 1.0) {
            val dampedOmega = omega * sqrt(1.0 - damping * damping)
            1.0 - decay * (cos(dampedOmega * time) + damping * omega / dampedOmega * sin(dampedOmega * time))
        } else {
            // Any damping of 1 or more, meaning bounce ≤ 0, takes this critically damped form.
            1.0 - exp(-omega * time) * (omega * time + 1.0)
        }
    }

    override fun transform(fraction: Float): Float = (raw(fraction.toDouble()) / end).toFloat()
}
