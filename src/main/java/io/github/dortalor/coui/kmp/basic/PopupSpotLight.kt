package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.channels.Channel

/**
 * Pointer spotlight for popup lists: a glow that lights up on press, follows
 * the pointer through springs and fades out on release.
 *
 * [run] drives the springs frame by frame while anything is moving and
 * sleeps until the next pointer event otherwise.
 */
class PopupSpotLight {
    var progress by mutableFloatStateOf(0f)
        private set
    var x by mutableFloatStateOf(0f)
        private set
    var y by mutableFloatStateOf(0f)
        private set

    private val glow = PopupSpring(epsilon = 0.0001f)
    private val followX = PopupSpring(epsilon = 0.05f)
    private val followY = PopupSpring(epsilon = 0.05f)
    /**
     * Conflated, so wakes sent between frames collapse into one, and trySend never waits on the
     * loop.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    // True while the glow is fading out.
    var extinguishing = false
        private set

    init {
        followX.configure(FOLLOW_RESPONSE, FOLLOW_BOUNCE)
        followY.configure(FOLLOW_RESPONSE, FOLLOW_BOUNCE)
    }

    private fun isAnimating(): Boolean =
        !glow.isSettled() || !followX.isSettled() || !followY.isSettled()

    fun onDown(position: Offset) {
        setPosition(position)
        extinguishing = false
        // Reconfigured on every press, since extinguish leaves the slower fade-out response in
        // place.
        glow.configure(GLOW_RESPONSE, bounce = 0f)
        glow.target = 1f
        wake.trySend(Unit)
    }

    fun onMove(position: Offset) = setPosition(position)

    fun onUp(position: Offset) {
        setPosition(position)
        extinguish()
    }

    /** Fades the light out; does nothing when it is already dark. */
    fun extinguish() {
        // Returning early when already dark keeps extinguishing false and leaves the idle loop
        // asleep.
        if (glow.target == 0f && glow.value == 0f) return
        extinguishing = true
        glow.configure(EXTINGUISH_RESPONSE, bounce = 0f)
        glow.target = 0f
        wake.trySend(Unit)
    }

    /** Douses the light immediately, without animating. */
    fun cancel() {
        glow.snap(0f)
        // Snapping the follow springs to their targets settles every spring, so the loop goes idle
        // on its next check.
        followX.snap(followX.target)
        followY.snap(followY.target)
        extinguishing = false
        progress = 0f
        x = followX.value
        y = followY.value
    }

    private fun setPosition(position: Offset) {
        // While lit, moves go through the follow springs and wake the loop, so the glow glides
        // instead of jumping.
        if (glow.value != 0f) {
            followX.target = position.x
            followY.target = position.y
            wake.trySend(Unit)
        } else {
            // While dark, the light jumps straight to the pointer.
            followX.snap(position.x)
            followY.snap(position.y)
            x = position.x
            y = position.y
        }
    }

    suspend fun run() {
        while (true) {
            wake.receive()
            // A negative stamp marks the first frame, which steps with dt 0. The springs ignore
            // that, so the idle gap before waking never counts as elapsed time.
            var last = -1L
            while (isAnimating()) {
                withFrameNanos { now ->
                    val dt = if (last < 0L) 0f else (now - last) / 1_000_000_000f
                    last = now
                    glow.step(dt)
                    followX.step(dt)
                    followY.step(dt)
                    // Once the glow is fully out, settle the follow springs on
                    // the same frame so the loop can go idle.
                    if (glow.value <= 0f && glow.target == 0f) {
                        glow.snap(0f)
                        followX.snap(followX.target)
                        followY.snap(followY.target)
                        extinguishing = false
                    }
                    // Clamped so readers always get 0..1, whatever value the glow spring reports.
                    progress = glow.value.coerceIn(0f, 1f)
                    x = followX.value
                    y = followY.value
                }
            }
        }
    }

    private companion object {
        /** Follow spring response in seconds. */
        const val FOLLOW_RESPONSE = 0.35f

        /** Follow spring bounce. */
        const val FOLLOW_BOUNCE = 0.15f

        /** Glow fade-in response in seconds. */
        const val GLOW_RESPONSE = 0.15f

        /** Glow fade-out response in seconds. */
        const val EXTINGUISH_RESPONSE = 0.4f
    }
}
