/*
 * Turns a spring given by response period and bounce into a time-free easing curve. The fraction
 * is used as time in the closed-form step response of a damped oscillator, and the result is
 * divided by the value at 1 so the curve ends at 1. The constructor precomputes the frequencies,
 * damping ratio and coefficient once. Equality and hashing use only response and bounce.
 */
package io.github.dortalor.coui.kmp.anim

import androidx.compose.animation.core.Easing
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

class COUISpringEasing(
    private val response: Float,
    private val bounce: Float = 0f,
) : Easing {

    /**
     * A zero response is treated as 1 to avoid dividing by zero; e.g. response 0.5 gives omega ≈
     * 12.57.
     */
    private val omega = 2.0 * PI / when {
        response == 0f -> 1.0
        else -> response.toDouble()
    }

    // Non-positive damping falls back to the default ratio
    private val zeta = (1.0 - bounce).let { z ->
        when {
            z <= 0.0 -> DEFAULT_DAMPING_RATIO
            else -> z
        }
    }

    private val dampedOmega = when {
        zeta < 1.0 -> omega * sqrt(1.0 - zeta * zeta)
        else -> 0.0
    }

    /**
     * Coefficient of the sine term (underdamped) or linear term (critical) that makes the response
     * start with zero slope; the overdamped branch does not read it.
     */
    private val impulse = when {
        zeta < 1.0 -> (zeta * omega) / dampedOmega
        zeta == 1.0 -> omega
        else -> zeta * omega
    }

    // Normalizes the curve so that transform(1) is 1
    private val end = raw(1.0).let { e ->
        when {
            e == 0.0 || e.isNaN() -> 1.0
            else -> e
        }
    }

    private fun raw(t: Double): Double {
        val decay = exp(-zeta * omega * t)
        return when {
            zeta < 1.0 -> {
                1.0 - (cos(dampedOmega * t) + impulse * sin(dampedOmega * t)) * decay
            }
            zeta == 1.0 -> {
                1.0 - decay * (1.0 + impulse * t)
            }
            else -> {
                val s = omega * sqrt(zeta * zeta - 1.0)
                1.0 - (decay / s * (cosh(s * t) * s + sinh(s * t) * (zeta * omega)))
            }
        }
    }

    override fun transform(fraction: Float): Float {
        // Negative fractions are clamped to 0, but fractions above 1 pass through unchanged.
        val f = fraction.coerceAtLeast(0f).toDouble()
        return (raw(f) / end).toFloat()
    }

    override fun hashCode(): Int = 31 * response.hashCode() + bounce.hashCode()

    override fun toString(): String {
        return "COUISpringEasing(response=$response, bounce=$bounce)"
    }

    override fun equals(other: Any?): Boolean {
        return this === other ||
            (other is COUISpringEasing) && response == other.response && bounce == other.bounce
    }

    private companion object {
        @Deprecated("Temporarily avoid critical damping")
        const val DEFAULT_DAMPING_RATIO: Double = 1.15
    }
}
