/*
 * Tracks the bar's animated center position and the index it is heading to, driven by taps, drags
 * and flings. geometry must be set first, because every movement method returns without effect
 * while it is null. Only one slide coroutine runs at a time, and a new slide, jump or drag cancels
 * it. Settled choices are reported through onCommit.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.animate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class CameraModeBarState {

    var geometry: ModeBarGeometry? = null

    var center by mutableFloatStateOf(0f)

    var target by mutableIntStateOf(0)

    var previous by mutableIntStateOf(0)

    var dragging = false

    private var job: Job? = null

    private var dragStartIndex = 0

    var onCommit: (Int) -> Unit = {}

    var onTargetDragged: () -> Unit = {}

    val animating: Boolean
        get() = job?.isActive == true

    fun jumpTo(index: Int) {
        val g = geometry ?: return
        cancel()
        center = g.centers[index.coerceIn(0, g.last)]
        target = index
        previous = index
    }

    private fun cancel() {
        job?.cancel()
        job = null
    }

    /**
     * Only a real change moves target into previous, so repeated calls with the same index keep
     * the earlier previous value.
     */
    private fun retarget(index: Int) {
        if (index != target) {
            previous = target
            target = index
        }
    }

    fun slideTo(scope: CoroutineScope, index: Int) {
        val g = geometry ?: return
        retarget(index)
        animateTo(scope, g.centers[index])
    }

    fun tapTo(scope: CoroutineScope, index: Int) {
        slideTo(scope, index)
        onCommit(index)
    }

    fun beginDrag(selected: Int) {
        cancel()
        dragging = true
        dragStartIndex = selected
    }

    fun drag(rawCenter: Float, velocity: Float, rubberBandLimit: Float) {
        val g = geometry ?: return
        center = g.rubberBand(rawCenter, rubberBandLimit)
        // dragTarget receives the rubber-banded center rather than rawCenter, along with the
        // current target.
        val candidate = g.dragTarget(center, velocity, target)
        if (candidate != target) {
            retarget(candidate)
            onTargetDragged()
        }
    }

    fun endDrag(scope: CoroutineScope, velocity: Float) {
        val g = geometry ?: return
        dragging = false
        var settled = target
        // A fast fling carries on past the dragged target by three times the dragged distance.
        if (abs(velocity) > 5500f) {
            // With dragStartIndex 2 and target 3, delta is 1, so the fling settles on 6, clamped
            // to g.last.
            val delta = settled - dragStartIndex
            settled = (settled + delta * 3).coerceIn(0, g.last)
        }
        retarget(settled)
        animateTo(scope, g.centers[settled])
        onCommit(settled)
    }

    private fun animateTo(scope: CoroutineScope, to: Float) {
        cancel()
        // The start value is read before launching, so the spring begins from wherever a drag or
        // an earlier slide left center.
        val from = center
        job = scope.launch {
            animate(initialValue = from, targetValue = to, animationSpec = ModeBarSlideSpring) { value, _ ->
                center = value
            }
        }
    }
}
