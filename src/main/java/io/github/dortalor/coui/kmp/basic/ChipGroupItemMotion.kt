/*
 * Drives one chip's placement animation: each new layout result goes into sync, which either
 * settles the chip at once, slides it, fades it in or fades it out. Offset, alpha and scale are
 * snapshot state. Each of the three Animatables runs in its own coroutine job and writes its value
 * back into that state on every frame. Offset is relative to position, so a slide starts where the
 * chip was last drawn and springs back to zero.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tracks the placement motion of a single chip. Moves catch up from the old drawn offset,
 * newly added items fade (and optionally scale) in, and removed items fade out before
 * `onFadedOut` is called.
 */
internal class ChipGroupItemMotion(
    private val addedToGroup: Boolean,
) {
    var shown = false
        private set
    var position = IntOffset.Zero
        private set
    var offset by mutableStateOf(Offset.Zero)
        private set
    var alpha by mutableFloatStateOf(1f)
        private set
    var scale by mutableFloatStateOf(1f)
        private set

    /**
     * Stays true during a fade-out, so a removed chip still counts as placed until its fade
     * finishes.
     */
    val isPlaced: Boolean get() = shown || fadingOut

    private val moveAnimation = Animatable(
        initialValue = Offset.Zero,
        typeConverter = Offset.VectorConverter,
        visibilityThreshold = ChipGroupOffsetVisibilityThreshold,
    )
    private val alphaAnimation = Animatable(1f, visibilityThreshold = ChipGroupFadeVisibilityThreshold)
    private val scaleAnimation = Animatable(1f, visibilityThreshold = ChipGroupFadeVisibilityThreshold)
    private var moveJob: Job? = null
    private var fadeJob: Job? = null
    private var scaleJob: Job? = null
    /**
     * This only becomes true after the first non-null target. So only a chip that was added to the
     * group and never placed scales in; later reappearances only fade.
     */
    private var hasPosition = false
    private var fadingOut = false

    fun sync(
        target: IntOffset?,
        animate: Boolean,
        scope: CoroutineScope,
        onFadedOut: () -> Unit,
    ) {
        // A null target means the chip has no slot. It fades out only if it was shown, so repeated
        // nulls do nothing.
        if (target == null) {
            if (shown) {
                shown = false
                if (animate) fadeOut(scope, onFadedOut) else settle(visible = false)
            }
            return
        }

        // Without animation, all jobs are cancelled and the chip snaps to its slot fully opaque.
        if (!animate) {
            settle(visible = true)
        } else if (shown) {
            if (target != position) moveTo(target, scope)
        } else {
            fadeIn(scaleIn = addedToGroup && !hasPosition, scope = scope)
        }
        position = target
        hasPosition = true
        shown = true
        fadingOut = false
    }

    fun cancel() {
        moveJob?.cancel()
        fadeJob?.cancel()
        scaleJob?.cancel()
    }

    private fun settle(visible: Boolean) {
        cancel()
        fadingOut = false
        offset = Offset.Zero
        alpha = if (visible) 1f else 0f
        scale = 1f
    }

    private fun moveTo(target: IntOffset, scope: CoroutineScope) {
        // Reading without observation keeps the caller from subscribing to offset, which changes
        // every frame.
        val drawnOffset = Snapshot.withoutReadObservation { offset }
        val delta = Offset(
            x = (position.x - target.x).toFloat(),
            y = (position.y - target.y).toFloat(),
        )
        // If position was (100,0), the target is (40,0) and the drawn offset is (10,0), the start
        // is (70,0): the chip stays where it was drawn and springs to its new slot.
        val startOffset = drawnOffset + delta
        offset = startOffset
        // Velocity is read before the old job is cancelled, so an interrupted slide carries its
        // momentum into the new one.
        val velocity = moveAnimation.velocity
        moveJob?.cancel()
        moveJob = scope.launch {
            moveAnimation.snapTo(startOffset)
            moveAnimation.animateTo(Offset.Zero, animationSpec = ChipGroupMoveSpring, initialVelocity = velocity) {
                offset = value
            }
        }
    }

    private fun fadeIn(scaleIn: Boolean, scope: CoroutineScope) {
        moveJob?.cancel()
        offset = Offset.Zero
        // A chip shown again mid fade-out resumes from its current alpha instead of dropping to
        // zero.
        val initialAlpha = if (fadingOut) Snapshot.withoutReadObservation { alpha } else 0f
        alpha = initialAlpha
        fadeJob?.cancel()
        fadeJob = scope.launch {
            alphaAnimation.snapTo(initialAlpha)
            alphaAnimation.animateTo(1f, animationSpec = ChipGroupFadeSpring) { alpha = value }
        }
        if (scaleIn) {
            scale = ChipGroupAppearScale
            scaleJob?.cancel()
            scaleJob = scope.launch {
                scaleAnimation.snapTo(ChipGroupAppearScale)
                scaleAnimation.animateTo(1f, animationSpec = ChipGroupFadeSpring) { scale = value }
            }
        }
    }

    private fun fadeOut(scope: CoroutineScope, onFadedOut: () -> Unit) {
        fadingOut = true
        val initialAlpha = Snapshot.withoutReadObservation { alpha }
        fadeJob?.cancel()
        fadeJob = scope.launch {
            alphaAnimation.snapTo(initialAlpha)
            alphaAnimation.animateTo(0f, animationSpec = ChipGroupFadeSpring) { alpha = value }
            // These lines run only if the fade completes; if the job is cancelled, onFadedOut is
            // never called.
            fadingOut = false
            onFadedOut()
        }
    }
}
