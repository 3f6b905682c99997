/*
 * Animates a follow offset toward state.heightOffset with any animation spec and writes each
 * frame's value to state.followOffset. follow starts a single frame-loop coroutine, and later
 * calls made while it runs only replace the spec. On each frame, advance restarts the flight from
 * the current visible offset and velocity when the target or spec changes, so the motion stays
 * continuous. The loop ends once a flight completes, and followOffset is then reset to NaN.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.VectorizedAnimationSpec
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

internal class TopAppBarFollowSpring(
    private val state: TopAppBarState,
    private val scope: CoroutineScope,
) {
    private var sourceSpec: AnimationSpec<Float>? = null
    private var spec: VectorizedAnimationSpec<AnimationVector1D>? = null
    private var VisibleOffset: Float = 0f
    private var VisibleVeloc: Float = 0f
    private var flightTar: Float = 0f
    private var FlightOrigin: Float = 0f
    private var FlightVelo: Float = 0f
    private var flightDurationNs: Long = 0L
    private var flightElapsedNs: Long = 0L
    private var needsRestartAfterSpecChange: Boolean = false
    var isRunning: Boolean = false
        private set

    fun follow(from: Float, animationSpec: AnimationSpec<Float>) {
        // Specs are compared by identity, so an equal but new spec instance is still re-vectorized
        // and restarts the flight on the next frame.
        if (animationSpec !== sourceSpec) {
            sourceSpec = animationSpec
            spec = animationSpec.vectorize(Float.VectorConverter)
            needsRestartAfterSpecChange = true
        }

        if (isRunning) return

        isRunning = true
        // Forces the first advance to build a flight even when the target equals the previous
        // flight's target.
        needsRestartAfterSpecChange = true
        VisibleOffset = from
        VisibleVeloc = 0f
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                // Long.MIN_VALUE marks that no frame has been seen yet.
                var previousFrameNanos = Long.MIN_VALUE
                while (true) {
                    state.followOffset = VisibleOffset
                    val frameNanos = withFrameNanos { it }
                    // The first frame only records its timestamp, so each advance receives the gap
                    // between two consecutive frames.
                    if (previousFrameNanos != Long.MIN_VALUE &&
                        !advance(deltaNs = frameNanos - previousFrameNanos)
                    ) {
                        break
                    }
                    previousFrameNanos = frameNanos
                }
            } finally {
                isRunning = false
                // The finally block runs on both completion and cancellation, so followOffset is
                // NaN whenever no loop is running.
                state.followOffset = Float.NaN
            }
        }
    }

    private fun advance(deltaNs: Long): Boolean {
        val vectorized = spec ?: return false
        val latestTar = state.heightOffset
        // A new flight starts from the current offset and velocity, with its elapsed time reset to
        // zero.
        if (needsRestartAfterSpecChange || latestTar != flightTar) {
            needsRestartAfterSpecChange = false
            FlightOrigin = VisibleOffset
            FlightVelo = VisibleVeloc
            flightTar = latestTar
            flightElapsedNs = 0L
            flightDurationNs = vectorized.getDurationNanos(
                initialValue = AnimationVector1D(FlightOrigin),
                targetValue = AnimationVector1D(flightTar),
                initialVelocity = AnimationVector1D(FlightVelo),
            )
        }

        flightElapsedNs += deltaNs
        // For example, a 300 ms flight stops on the frame where elapsed time reaches 300 ms, snaps
        // to the target and ends the loop.
        if (flightElapsedNs >= flightDurationNs) {
            VisibleOffset = flightTar
            VisibleVeloc = 0f
            return false
        }

        val initialValue = AnimationVector1D(FlightOrigin)
        val targetValue = AnimationVector1D(flightTar)
        val initialVelocity = AnimationVector1D(FlightVelo)
        VisibleOffset = vectorized.getValueFromNanos(
            playTimeNanos = flightElapsedNs,
            initialValue = initialValue,
            targetValue = targetValue,
            initialVelocity = initialVelocity,
        ).value
        VisibleVeloc = vectorized.getVelocityFromNanos(
            playTimeNanos = flightElapsedNs,
            initialValue = initialValue,
            targetValue = targetValue,
            initialVelocity = initialVelocity,
        ).value
        return true
    }
}
