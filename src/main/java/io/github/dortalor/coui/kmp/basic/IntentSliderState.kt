/*
 * Holds the gesture and animation state for an intent slider and runs its animations in the given
 * coroutine scope. Pointer handling feeds press, the velocity tracker and the drag fields.
 * showValue moves the displayed value, while a loading return takes over that value until it
 * finishes. updateEnlarge sets the shared shrinking flag, and animateThumb waits on that flag
 * before collapsing the thumb.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.util.VelocityTracker
import io.github.dortalor.coui.kmp.effect.ConicLightState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class IntentSliderState(
    private val scope: CoroutineScope,
    initialValue: Float,
) {
    var isPressed by mutableStateOf(false)
    var isDragging by mutableStateOf(false)

    val visualValue = Animatable(initialValue)
    val enlarge = Animatable(0f)

    /**
     * Only updateEnlarge sets this flag; it is true while the track is heading back to zero.
     */
    var shrinking by mutableStateOf(true)
        private set

    val thumbRadius = Animatable(0f)

    var draggingDuringLoading by mutableStateOf(false)
    var loadingReturning by mutableStateOf(false)
        private set

    val conic = ConicLightState()
    val loading = IntentLoadingState(scope)
    val gradientAlpha = Animatable(0f)

    val velocityTracker = VelocityTracker()
    var dragStartFraction = 0f
    var dragStartX = 0f
    var dragDelta = 0f
    var lastGradientLength = 0f
    var width = 0f
    var flingJob: Job? = null
    var pendingSpec: AnimationSpec<Float>? = null

    private var returnJob: Job? = null
    private var enlargeJob: Job? = null
    private var thumbInitialized = false

    /**
     * Resetting the tracker makes velocity samples start from this press, not a previous gesture.
     */
    fun press(position: Offset, uptimeMillis: Long) {
        isPressed = true
        velocityTracker.resetTracking()
        velocityTracker.addPosition(uptimeMillis, position)
    }

    /**
     * flingJob is cleared in every case, so a second call returns false; true means an active
     * fling was actually cancelled.
     */
    fun stopFling(): Boolean {
        val job = flingJob ?: return false
        flingJob = null
        return if (job.isActive) {
            job.cancel()
            true
        } else {
            false
        }
    }

    suspend fun showValue(value: Float) {
        // Values are ignored during a loading return, because that animation drives visualValue;
        // the latest value is snapped in once it ends.
        if (loadingReturning) return
        val spec = pendingSpec
        // While dragging, only the follow-hand spec animates; any other pending spec is kept for
        // after the drag and the value snaps meanwhile.
        if (spec != null && (!isDragging || spec === IntentFollowHandAnimationSpec)) {
            visualValue.animateTo(value, spec)
            if (!isDragging) pendingSpec = null
        } else {
            visualValue.snapTo(value)
        }
    }

    fun cancelLoadingReturn() {
        returnJob?.cancel()
        returnJob = null
        loadingReturning = false
        draggingDuringLoading = false
    }

    fun startLoadingReturn(
        start: Float,
        alreadyAtStart: Boolean,
        latestValue: () -> Float,
        onReturn: () -> Unit,
        onComplete: () -> Unit,
    ) {
        stopFling()
        returnJob?.cancel()
        if (alreadyAtStart) {
            onComplete()
            return
        }

        loadingReturning = true
        onReturn()
        returnJob = scope.launch {
            try {
                // A cancelled animation throws out of try, so the finally still clears the flag
                // but the snap and onComplete are skipped.
                visualValue.animateTo(start, IntentLoadingReturnAnimationSpec)
            } finally {
                loadingReturning = false
            }
            visualValue.snapTo(latestValue())
            onComplete()
        }
    }

    fun updateEnlarge(enlarged: Boolean, minFraction: Float) {
        // For example, releasing while enlarge is at 0.3 and heading to 1 with minFraction 0.5
        // keeps widening to 0.5, then shrinks.
        val hasWideningAnimation = !enlarged &&
            enlarge.isRunning &&
            enlarge.targetValue == 1f &&
            enlarge.value < minFraction
        if (hasWideningAnimation) {
            // Let the running enlarge reach minFraction before shrinking back.
            enlargeJob = scope.launch {
                // The 0.001 tolerance lets the wait end even if the value lands fractionally below
                // minFraction.
                snapshotFlow { enlarge.value }.first { it >= minFraction - 0.001f }
                shrinking = true
                enlarge.animateTo(0f, IntentEnlargeAnimationSpec)
            }
            return
        }

        // Velocity is read before the running job is cancelled, so the reversed animation starts
        // with the current speed.
        val velocity = enlarge.velocity
        enlargeJob?.cancel()
        shrinking = !enlarged
        enlargeJob = scope.launch {
            enlarge.animateTo(
                targetValue = if (enlarged) 1f else 0f,
                animationSpec = IntentEnlargeAnimationSpec,
                initialVelocity = velocity,
            )
        }
    }

    suspend fun animateThumb(
        touched: Boolean,
        paused: Boolean,
        showThumb: Boolean,
        restRadius: Float,
        maxRadius: Float,
    ) {
        if (!showThumb) {
            thumbRadius.snapTo(0f)
            return
        }

        // On the first call without a touch, the thumb snaps straight to its resting size instead
        // of animating from zero.
        if (!thumbInitialized) {
            thumbInitialized = true
            if (!touched) {
                thumbRadius.snapTo(if (paused) restRadius else 0f)
                return
            }
        }

        if (touched) {
            thumbRadius.animateTo(maxRadius, IntentThumbAppearAnimationSpec)
            return
        }

        // Wait until the track is shrinking or fully collapsed.
        snapshotFlow { shrinking || enlarge.value == 0f }.first { it }
        if (paused) {
            // A thumb smaller than restRadius grows with the appear spec, and a larger one settles
            // with the shrink spec.
            if (thumbRadius.value < restRadius) {
                thumbRadius.animateTo(restRadius, IntentThumbAppearAnimationSpec)
            } else {
                thumbRadius.animateTo(restRadius, IntentThumbShrinkAnimationSpec)
            }
        } else {
            thumbRadius.animateTo(0f, IntentThumbDisappearAnimationSpec)
        }
    }
}
