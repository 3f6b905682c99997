package io.github.dortalor.coui.kmp.basic

import kotlin.math.abs
import kotlin.time.TimeSource

/**
 * Plain value holder for a number picker wheel: measures the scroll speed, throttles haptic
 * ticks, and keeps the index last reported together with a flag that is set while a rebase runs.
 */
internal class NumberPickerTracker(reported: Int) {
    private var lastMark: TimeSource.Monotonic.ValueTimeMark? = null
    var speed: Float = 0f
        private set

    var rebasing: Boolean = false
        private set

    var reported: Int = reported

    private var lastPosition: Float = Float.NaN

    // Time of the last haptic tick; at most one tick per `NumberPickerHapticInterval`.
    private var lastHapticMark: TimeSource.Monotonic.ValueTimeMark? = null

    fun trackSpeed(position: Float, now: TimeSource.Monotonic.ValueTimeMark, rowPx: Float, maxVelocity: Float) {
        val last = lastMark
        // The first call only records a baseline and leaves speed unchanged.
        if (last != null && !lastPosition.isNaN()) {
            // Elapsed microseconds become seconds. Example: 0.5 rows at 60px in 0.01s gives 3000
            // px/s. If no time has passed, the previous speed is kept.
            val secs = (now - last).inWholeMicroseconds / 1_000_000f
            if (secs > 0f) {
                speed = (abs(position - lastPosition) * rowPx / secs).coerceAtMost(maxVelocity)
            }
        }
        lastPosition = position
        lastMark = now
    }

    fun takeHapticSlot(now: TimeSource.Monotonic.ValueTimeMark): Boolean {
        val last = lastHapticMark
        // A tick exactly one interval after the last is allowed. A refused tick does not move the
        // mark.
        if (last != null && now - last < NumberPickerHapticInterval) return false
        lastHapticMark = now
        return true
    }

    // Runs `move` with `rebasing` set; afterwards, also on failure, `reported` becomes `index`.
    suspend fun rebase(index: Int, move: suspend () -> Unit) {
        rebasing = true
        try {
            move()
        } finally {
            reported = index
            rebasing = false
        }
    }
}
