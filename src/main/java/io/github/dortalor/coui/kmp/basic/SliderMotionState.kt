package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.util.VelocityTracker
import io.github.dortalor.coui.kmp.effect.SpotLightState
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Gesture, fling, edge-glitter and glass material animation state of a slider.
 */
internal class SliderMotionState {

    var isPressed by mutableStateOf(false)
    var isFlinging by mutableStateOf(false)
    val velocityTracker = VelocityTracker()

    /** Edge-glitter overscroll, kicked with the edge-hit velocity and settling back to 0. */
    val glitter = Animatable(0f)
    var glitterAtMinimum by mutableStateOf(false)
        private set

    /** Liquid microsurface contact field. */
    val texture = Animatable(0f)
    /** Temporary low-poly body morph shown when the glass thumb is released. */
    val solidThumb = Animatable(0f)

    val spotLight = SpotLightState()

    var flingJob: Job? = null

    private var lastFraction = 0f
    private var bumpingEdge = false

    fun press(position: Offset, uptimeMillis: Long) {
        isPressed = true
        bumpingEdge = false
        // Drops samples from the previous gesture so they cannot skew this drag's velocity.
        velocityTracker.resetTracking()
        velocityTracker.addPosition(uptimeMillis, position)
    }

    /** Cancels an in-flight fling. Returns true if one was actually running. */
    fun stopFling(): Boolean {
        val job = flingJob
        flingJob = null
        if (job?.isActive == true) {
            job.cancel()
            return true
        }
        return false
    }

    /**
     * A direct finger drag reached an edge: kick the glitter overscroll if the pointer was
     * still moving toward that edge. Re-arms once the value leaves the edge.
     */
    fun onTrackTouch(
        fraction: Float,
        reverseDirection: Boolean,
        startFromMiddle: Boolean,
        scope: CoroutineScope,
    ) {
        lastFraction = fraction
        val atEnd = fraction >= 1f
        // The start edge counts only when the slider starts from the middle; otherwise only the
        // end edge kicks the glitter.
        val atStart = startFromMiddle && fraction <= 0f
        if (!atEnd && !atStart) {
            bumpingEdge = false
            return
        }
        // Latch: once an edge has kicked the glitter, further moves pinned at that edge do nothing
        // until the value leaves it or a new press starts.
        if (bumpingEdge) return

        // Clamped to the same cap the fling path applies, so both give the same glitter strength.
        val velocity = velocityTracker.calculateVelocity().x
            .coerceIn(-FlingMaxVelocity, FlingMaxVelocity)
        // With reverseDirection, a negative x velocity moves toward the end.
        val velocityTowardEnd = if (reverseDirection) velocity < 0f else velocity > 0f
        val velocityTowardStart = if (reverseDirection) velocity > 0f else velocity < 0f
        if (atEnd && velocityTowardEnd) startGlitter(scope, abs(velocity), atMin = false)
        if (atStart && velocityTowardStart) startGlitter(scope, abs(velocity), atMin = true)
    }

    /** Each fling frame may reveal that the animation just touched an edge. */
    fun onFlingStep(
        fraction: Float,
        velocity: Float,
        startFromMiddle: Boolean,
        scope: CoroutineScope,
    ) {
        if (!bumpingEdge) {
            when {
                // Fires only on the frame that crosses onto the edge, because lastFraction still
                // holds the previous frame's value here.
                fraction >= 1f && lastFraction < 1f ->
                    startGlitter(scope, min(abs(velocity), FlingMaxVelocity), atMin = false)
                startFromMiddle && fraction <= 0f && lastFraction > 0f ->
                    startGlitter(scope, min(abs(velocity), FlingMaxVelocity), atMin = true)
            }
        }
        // Updated after the check so the next frame compares against this one.
        lastFraction = fraction
    }

    private fun startGlitter(scope: CoroutineScope, velocity: Float, atMin: Boolean) {
        bumpingEdge = true
        glitterAtMinimum = atMin
        scope.launch {
            glitter.animateTo(0f, GlitterAnimationSpec, initialVelocity = velocity)
        }
    }

    /**
     * Advances the glass deformation and the low-poly body morph together.
     *
     * Press: the liquid contact field rises to its peak while the solid body snaps in and
     * then fades out. Release: the liquid field flattens and the solid body fades back in.
     *
     * Returns the job running the solid body animation.
     */
    suspend fun animateGlass(pressed: Boolean): Job = coroutineScope {
        // coroutineScope returns only after both launched animations finish.
        if (pressed) {
            launch { texture.animateTo(1f, GlassTextureAnimationSpec) }
            launch {
                // Snapping first makes the fade-out always start from the full body, whatever its
                // current value.
                solidThumb.snapTo(1f)
                solidThumb.animateTo(0f, GlassSolidFadeOutAnimationSpec)
            }
        } else {
            launch { texture.animateTo(0f, GlassTextureAnimationSpec) }
            launch { solidThumb.animateTo(1f, GlassSolidFadeInAnimationSpec) }
        }
    }

    suspend fun resetGlass() {
        texture.snapTo(0f)
        solidThumb.snapTo(0f)
    }
}
