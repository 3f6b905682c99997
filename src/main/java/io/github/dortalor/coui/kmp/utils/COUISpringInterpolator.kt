package io.github.dortalor.coui.kmp.utils

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Maps progress 0..1 onto the path of a damped spring that moves from 0 to 1. The spring starts
 * with [velocity] (in [velocityUnit]s of the whole distance per second, scaled by
 * [responseCoefficient]); progress 1 is the moment the spring settles. With [isReverse] the
 * start velocity always points toward the end, whatever its sign.
 */
internal class COUISpringInterpolator(
    stiffness: Double,
    private val dampingRatio: Double,
    velocity: Double,
    responseCoefficient: Float,
    velocityUnit: Float,
    isReverse: Boolean,
) {
    private val naturalFrequency = sqrt(stiffness)
    private val startVelocity =
        (if (isReverse) abs(velocity) else velocity) / velocityUnit * responseCoefficient

    /** Time in seconds at which the spring counts as settled. */
    private val settleTime: Double

    /** Reached displacement at [settleTime], used to end the curve exactly at 1. */
    private val endValue: Double

    init {
        var t = 0.0
        while (t < MAX_SETTLE_TIME &&
            (abs(remaining(t)) > SETTLE_THRESHOLD || abs(remainingSpeed(t)) > SETTLE_THRESHOLD)
        ) {
            t += TIME_STEP
        }
        settleTime = t.coerceAtLeast(TIME_STEP)
        endValue = 1.0 - remaining(settleTime)
    }

    /** Remaining distance to the end at time [t]: 1 at t = 0, tending to 0. */
    private fun remaining(t: Double): Double {
        val w = naturalFrequency
        val z = dampingRatio
        val v0 = -startVelocity
        return when {
            z > 1.0 -> {
                val s = sqrt(z * z - 1.0)
                val r1 = -w * (z - s)
                val r2 = -w * (z + s)
                val c2 = (v0 - r1) / (r2 - r1)
                val c1 = 1.0 - c2
                c1 * exp(r1 * t) + c2 * exp(r2 * t)
            }
            z == 1.0 -> (1.0 + (v0 + w) * t) * exp(-w * t)
            else -> {
                val wd = w * sqrt(1.0 - z * z)
                exp(-z * w * t) * (cos(wd * t) + (v0 + z * w) / wd * sin(wd * t))
            }
        }
    }

    /** Rate of change of [remaining] at time [t]. */
    private fun remainingSpeed(t: Double): Double =
        (remaining(t + DERIVATIVE_STEP) - remaining(t - DERIVATIVE_STEP)) / (2 * DERIVATIVE_STEP)

    fun getInterpolation(progress: Float): Float {
        val t = progress.coerceIn(0f, 1f) * settleTime
        return ((1.0 - remaining(t)) / endValue).toFloat()
    }

    /** Derivative of [getInterpolation] with respect to progress. */
    fun getSpeed(progress: Float): Float {
        val t = progress.coerceIn(0f, 1f) * settleTime
        return (-remainingSpeed(t) * settleTime / endValue).toFloat()
    }

    private companion object {
        const val SETTLE_THRESHOLD = 0.001
        const val TIME_STEP = 0.001
        const val DERIVATIVE_STEP = 0.0005
        const val MAX_SETTLE_TIME = 10.0
    }
}
