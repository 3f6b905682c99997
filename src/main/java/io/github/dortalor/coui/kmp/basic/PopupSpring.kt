package io.github.dortalor.coui.kmp.basic

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A minimal closed-form damped-spring integrator: [configure] takes a
 * response in seconds and a bounce (`omega = 2π / response`,
 * `zeta = 1 - bounce`), and [step] advances exactly regardless of frame rate.
 * [isSettled] lets the driver stop animating and go idle.
 */
internal class PopupSpring(
    private val epsilon: Float,
) {
    var value = 0f
    var velocity = 0f
    var target = 0f

    private var omega = 0f
    private var zeta = 1f

    /** [response] is the period in seconds, [bounce] in 0..1. */
    fun configure(response: Float, bounce: Float) {
        // 6.2831855f is 2π as a Float. For example, a response of 0.35 s gives omega ≈ 17.95
        // rad/s.
        omega = 6.2831855f / response
        // The 0.01 floor keeps some decay so the spring still settles with bounce 1; a bounce
        // below 0 acts as critical damping.
        zeta = (1f - bounce).coerceIn(0.01f, 1f)
    }

    fun snap(to: Float) {
        value = to
        target = to
        velocity = 0f
    }

    fun isSettled(): Boolean =
        abs(value - target) < epsilon && abs(velocity) < epsilon * 62.5f

    fun step(dt: Float) {
        // Zero or negative dt leaves the state untouched, as on the driver's first frame.
        if (dt <= 0f) return
        val d0 = value - target
        val v0 = velocity
        if (zeta >= 1f) {
            // Critically damped — the closed-form (d0 + (v0 + w·d0)·dt)·e^(-w·dt).
            val b = v0 + omega * d0
            val e = exp(-omega * dt)
            value = target + (d0 + b * dt) * e
            velocity = (b - omega * (d0 + b * dt)) * e
        } else {
            val wd = omega * sqrt(1f - zeta * zeta)
            val b = (v0 + zeta * omega * d0) / wd
            val e = exp(-zeta * omega * dt)
            val c = cos(wd * dt)
            val s = sin(wd * dt)
            value = target + (d0 * c + b * s) * e
            velocity = ((b * wd - zeta * omega * d0) * c - (d0 * wd + zeta * omega * b) * s) * e
        }
        // Snapping makes value equal target exactly, which the driver's comparisons against 0f
        // rely on.
        if (isSettled()) snap(target)
    }
}
