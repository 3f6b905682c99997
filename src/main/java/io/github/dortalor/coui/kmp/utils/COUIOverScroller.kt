/*
 * Runs a COUIReboundOverScroller fling on the Compose frame clock. One frame timestamp anchors the
 * start, and every later frame advances the scroller by the measured interval. The loop stops once
 * onFrame returns false or update reports the animation over.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.runtime.withFrameNanos

val HorizontalSpringBackTensionMultiple: Float = 3.2f

val VerticalSpringBackTensionMultiple: Float = 2.15f

private const val MIN_DISPLAY_FRAME_INTERVAL_SEC = 1f / 144f

private const val MAX_DISPLAY_FRAME_INTERVAL_SEC = 1f / 60f

private const val NANOS_PER_SECOND = 1e9f

private const val NANOS_PER_MILLI = 1_000_000L

internal suspend fun COUIReboundOverScroller.runFling(
    start: Int, velocity: Int, onFrame: (Double, Double) -> Boolean
) {
    var flingStarted = false
    val flingStartTimeNanos = withFrameNanos { it }
    var previousFrameTimeNanos = flingStartTimeNanos

    var isRunning = true

    while (isRunning) {
        isRunning = withFrameNanos { time ->
            val intervalSec = (time - previousFrameTimeNanos) / NANOS_PER_SECOND
            previousFrameTimeNanos = time
            if (!flingStarted) {
                flingStarted = true
                // Only the first interval is clamped, to 1/144–1/60 s, so a 40 ms gap is passed as
                // about 16.7 ms.
                val intervalSecCoerced =
                    intervalSec.coerceIn(
                        MIN_DISPLAY_FRAME_INTERVAL_SEC, MAX_DISPLAY_FRAME_INTERVAL_SEC
                    )
                fling(
                    start, velocity,
                    flingStartTimeNanos / NANOS_PER_MILLI, intervalSecCoerced
                )
            }

            // Time goes in as whole milliseconds and the interval as fractional seconds.
            val aliveAnimation = update(
                time / NANOS_PER_MILLI,
                intervalSec
            )

            val cont = onFrame(getPosition(), getVelocity())
            cont && aliveAnimation
        }
    }
}
