package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animate
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The coordination state behind the panel: enter/leave progress, drag offset, fade, dim mask,
 * content measurement and the pending hand-off offset. [currentOffset] and [restOffset] give the
 * panel's current and resting offsets.
 *
 * Enter and leave each run the progress spring, with fade and dim running in parallel where
 * needed. Slide and fade velocities carry across consecutive runs of the same spring.
 */
internal class BottomSheetPanelState {
    /**
     * The small visibility threshold lets the spring settle close to the exact target.
     */
    val progress = Animatable(0f, 0.0001f)
    val fade = Animatable(0f, 0.0001f)
    val dragOffset = Animatable(0f)

    /** Distance the panel slides between hidden and its rest position. */
    val slideTravel = mutableFloatStateOf(0f)

    /** Grey-mask alpha, animated concurrently so the dim layers share one spring. */
    val dimAlpha = mutableFloatStateOf(1f)

    /** True after [fadeOutMask] until the next show. */
    val maskFadingOut = mutableStateOf(false)
    var maskJob: Job? = null

    /** Last measured panel height. */
    val heightPx = mutableIntStateOf(0)
    val restState = mutableIntStateOf(PanelState.expanded)
    val visible = mutableStateOf(false)

    /** Offset that takes the place of [dragOffset] in [currentOffset] while it isn't NaN. */
    var pendingOffset = Float.NaN

    private var slideVelocity = 0f
    private var slideResponse = 0f
    private var fadeVelocity = 0f
    private var fadeResponse = 0f

    fun currentOffset(): Float = if (pendingOffset.isNaN()) dragOffset.value else pendingOffset

    fun restOffset(geometry: SheetGeometry): Float =
        geometry.offsetFor(restState.intValue, geometry.panelHeightPx(heightPx.intValue))

    /**
     * Starts from the current alpha with zero initial velocity.
     */
    suspend fun animateDimTo(target: Float, response: Float) =
        animate(dimAlpha.floatValue, target, 0f, panelSpring(response)) { value, _ ->
            dimAlpha.floatValue = value
        }

    /** Fades the grey mask away, cancelling any running mask animation first. */
    fun fadeOutMask(scope: CoroutineScope, response: Float) {
        // Only one mask animation may write dimAlpha at a time.
        maskJob?.cancel()
        maskFadingOut.value = true
        maskJob = scope.launch { animateDimTo(0f, response) }
    }

    /** Plays the enter animation. */
    suspend fun animateShow(geometry: SheetGeometry) = coroutineScope {
        val wasVisible = visible.value
        // Stops a running fade-out so it can't fight the refill below.
        maskJob?.cancel()
        maskFadingOut.value = false
        if (wasVisible) {
            // Mid-leave reversal: keep the progress and drag offset so the panel continues from
            // wherever it was, and refill the mask.
            if (dimAlpha.floatValue < 1f) {
                launch { animateDimTo(1f, SettleResponse) }
            }
        } else {
            // Fresh show: start from scratch.
            progress.snapTo(0f)
            fade.snapTo(0f)
            dragOffset.snapTo(0f)
            dimAlpha.floatValue = 1f
            // Stale velocities must never reach the next settle.
            slideVelocity = 0f
            fadeVelocity = 0f
            pendingOffset = Float.NaN
            // Until the real height is known, travel the full window height.
            slideTravel.floatValue = geometry.windowHeightPx
        }
        visible.value = true
        if (geometry.centered) {
            restState.intValue = PanelState.expanded
            // A leftover drag offset is animated back to zero.
            if (dragOffset.value != 0f) {
                launch { dragOffset.animateTo(0f, panelSpring(CenterShowResponse)) }
            }
            launch { animateFade(1f, CenterShowResponse) }
            // Runs alongside the launched children; coroutineScope returns only after all of them
            // finish.
            animateProgress(1f, CenterShowResponse)
            return@coroutineScope
        }
        // Only centered panels fade; sliding panels are fully opaque at once.
        fade.snapTo(1f)
        val initialState = when {
            // Panels without a handle always open expanded.
            !geometry.handlePanel -> PanelState.expanded
            geometry.landscape -> PanelState.collapsed
            else -> PanelState.halfExpanded
        }
        // Panels with a handle use the maximum height and never wait for a measurement.
        val measured = if (geometry.handlePanel) geometry.maxHeightPx else awaitHeight()
        val initialOffset = geometry.offsetFor(initialState, measured)
        // Travel spans the measured height above the initial offset, clamped at zero. Height 900
        // and offset 300 give 600. A height still zero after the timeout falls back to the window
        // height.
        val travel = if (measured > 0f) (measured - initialOffset).coerceAtLeast(0f)
        else geometry.windowHeightPx
        restState.intValue = initialState
        rebaseSlide(travel, initialOffset)
        val freshResponse = couiPanelResponse(true, travel, geometry)
        animateProgress(1f, freshResponse)
    }

    /** Plays the exit animation. */
    suspend fun animateHide(geometry: SheetGeometry) {
        if (geometry.centered) {
            coroutineScope {
                launch { animateFade(0f, CenterHideAlphaResponse) }
                animateProgress(0f, CenterShowResponse)
            }
            return
        }
        // A finger may still be holding the panel mid-drag: freeze the drag before capturing
        // the current offset.
        dragOffset.stop()
        val measured = geometry.panelHeightPx(heightPx.intValue)
        val offset = dragOffset.value
        val travel = if (measured > 0f) (measured - offset).coerceAtLeast(0f)
        else geometry.windowHeightPx
        rebaseSlide(travel, offset)
        val freshResponse = couiPanelResponse(false, travel, geometry)
        animateProgress(0f, freshResponse)
    }

    /**
     * Runs the progress spring (target 1 = open, 0 = leave). A run that inherits a nonzero
     * velocity keeps the previous response so the motion continues; otherwise [freshResponse]
     * is used.
     */
    private suspend fun animateProgress(target: Float, freshResponse: Float) {
        // A nonzero velocity means the previous run was interrupted, so its response is kept.
        val response = if (slideVelocity != 0f) slideResponse else freshResponse
        slideResponse = response
        // The velocity is recorded every frame, so a run cancelled by the next show or hide leaves
        // its last velocity for that run to inherit.
        progress.animateTo(target, panelSpring(response), slideVelocity) { slideVelocity = velocity }
        // Reached only when the run finishes; a cancelled run skips this and keeps the velocity.
        slideVelocity = 0f
    }

    /** Fade twin of [animateProgress]. */
    private suspend fun animateFade(target: Float, freshResponse: Float) {
        val response = if (fadeVelocity != 0f) fadeResponse else freshResponse
        fadeResponse = response
        fade.animateTo(target, panelSpring(response), fadeVelocity) { fadeVelocity = velocity }
        fadeVelocity = 0f
    }

    /**
     * Re-expresses the slide in terms of a new travel and offset, preserving both the visual
     * position and the spring's current velocity in pixel terms. Keeps the arc continuous when
     * the travel or the offset changes.
     */
    private suspend fun rebaseSlide(travel: Float, offset: Float) {
        val oldTravel = slideTravel.floatValue
        // Visual position = (1 − progress) × travel + drag offset; holding it across the
        // re-base keeps the arc continuous whatever the offset change.
        val top = (1f - progress.value) * oldTravel + dragOffset.value
        // Progress that puts the panel at its current top: travel 800, offset 100, top 500 leaves
        // 400 px to go, so start is 0.5.
        val start = if (travel > 0f) (1f - (top - offset) / travel).coerceIn(0f, 1f)
        else progress.value
        // Velocity is in progress units; re-basing changes the travel divisor.
        slideVelocity = if (oldTravel > 0f && travel > 0f) slideVelocity * oldTravel / travel else 0f
        slideTravel.floatValue = travel
        dragOffset.snapTo(offset)
        progress.snapTo(start)
    }

    /** Awaits the first usable panel measurement, bounded by a timeout so a panel that can't be
     * measured still opens with whatever height is known. */
    private suspend fun awaitHeight(): Float {
        withTimeoutOrNull(SheetMeasureTimeoutMillis) {
            snapshotFlow { heightPx.intValue }.first { it > 0 }
        }
        // Returns whatever height is known even after a timeout, possibly zero.
        return heightPx.intValue.toFloat()
    }
}
