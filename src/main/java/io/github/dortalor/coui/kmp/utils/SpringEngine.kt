package io.github.dortalor.coui.kmp.utils

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A damped spring advanced frame by frame: [start] sets position, rest point and velocity, each
 * [step] advances it by a time in seconds and reports whether it has settled at the rest point.
 */
class SpringEngine(
    private val stiffness: Double = 381.47,
    private val dampingRatio: Double = 0.8,
    private val threshold: Double = 0.5,
) {
    var currentPos = 0.0
        private set
    var currentVelocity = 0.0
        private set
    private var target = 0.0

    fun start(start: Float, target: Float, velocity: Float) {
        currentPos = start.toDouble()
        this.target = target.toDouble()
        currentVelocity = velocity.toDouble()
    }

    /** Advances the spring by [dt] seconds; true once it rests at the target. */
    fun step(dt: Float): Boolean {
        if (dt > 0f) {
            val t = dt.toDouble()
            val omega = sqrt(stiffness)
            val d0 = currentPos - target
            val v0 = currentVelocity
            if (dampingRatio > 1.0) {
                val root = omega * sqrt(dampingRatio * dampingRatio - 1.0)
                val r1 = -dampingRatio * omega + root
                val r2 = -dampingRatio * omega - root
                val a = (v0 - r2 * d0) / (r1 - r2)
                val b = d0 - a
                val e1 = exp(r1 * t)
                val e2 = exp(r2 * t)
                currentPos = target + a * e1 + b * e2
                currentVelocity = r1 * a * e1 + r2 * b * e2
            } else if (dampingRatio >= 1.0) {
                val b = v0 + omega * d0
                val e = exp(-omega * t)
                currentPos = target + (d0 + b * t) * e
                currentVelocity = (b - omega * (d0 + b * t)) * e
            } else {
                val wd = omega * sqrt(1.0 - dampingRatio * dampingRatio)
                val b = (v0 + dampingRatio * omega * d0) / wd
                val e = exp(-dampingRatio * omega * t)
                val c = cos(wd * t)
                val s = sin(wd * t)
                currentPos = target + (d0 * c + b * s) * e
                currentVelocity = ((b * wd - dampingRatio * omega * d0) * c - (d0 * wd + dampingRatio * omega * b) * s) * e
            }
        }
        val settled = abs(currentPos - target) < threshold && abs(currentVelocity) < threshold
        if (settled) {
            currentPos = target
            currentVelocity = 0.0
        }
        return settled
    }
}
