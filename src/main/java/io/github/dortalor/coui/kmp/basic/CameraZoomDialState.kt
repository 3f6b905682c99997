package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Easing
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CameraZoomDialState(
    initialScale: CameraZoomDialScale,
    initialValue: Float,
) {
    var scale by mutableStateOf(initialScale)

    var progress by mutableFloatStateOf(initialScale.positionOf(initialValue))
        private set

    var displayValue by mutableFloatStateOf(initialValue.floorTenth())
        private set

    /** Last value reported to the caller. */
    var reportedValue: Float = initialValue
        private set

    var onUserValue: (Float) -> Unit = {}
    var haptic: (CouiHapticEffect) -> Unit = {}

    /** Bounds of the panel content; [contentHit] tests against them. */
    var contentBounds: Rect = Rect.Zero

    /** Label anchors read by [stopAt]. */
    val labelAnchors = ArrayList<CameraZoomDialLabelAnchor>()

    /** Whether a pointer is currently down. */
    var pointerDown = false

    /** RTL layout: flips the clockwise/counter-clockwise sweep mapping. */
    var rtl = false

    private var snapped = false
    private var snapPoint = Offset.Zero

    private var edgeHapticArmed = true
    private var lastHapticValue = initialValue

    private var job: Job? = null
    private var collapseJob: Job? = null

    val animating: Boolean
        get() = job?.isActive == true

    fun jumpTo(value: Float) {
        cancelAnimation()
        progress = scale.positionOf(value.coerceIn(scale.minZoom, scale.maxZoom))
        reportedValue = value
        lastHapticValue = value
        displayValue = value.coerceIn(scale.minZoom, scale.maxZoom).floorTenth()
    }

    fun cancelAnimation() {
        job?.cancel()
        job = null
    }

    fun cancelCollapse() {
        collapseJob?.cancel()
        collapseJob = null
    }

    /** Restarts the "collapse after inactivity" countdown ({@code collapseDelayMillis}). */
    fun scheduleCollapse(scope: CoroutineScope, onCollapse: () -> Unit) {
        // Cancelling first keeps a single pending countdown.
        cancelCollapse()
        collapseJob = scope.launch {
            delay(CameraZoomDialDefaults.CollapseDelayMillis)
            onCollapse()
        }
    }

    /** Whether a touch position falls inside the content bounds (+ hot-area padding). */
    fun contentHit(position: Offset, metrics: CameraZoomDialMetrics): Boolean {
        val bounds = contentBounds
        // Before layout the bounds are empty, so nothing counts as a hit.
        if (bounds.width <= 0f || bounds.height <= 0f) return false
        return position.x in (bounds.left - metrics.hotAreaHorizontal)..(bounds.right + metrics.hotAreaHorizontal) &&
            position.y in (bounds.top - metrics.hotAreaVertical)..(bounds.bottom + metrics.hotAreaVertical)
    }

    /** Label hit test: the value of the first anchor within [touch] (Manhattan distance) of [position]. */
    fun stopAt(position: Offset, touch: Float): Float? {
        for (anchor in labelAnchors) {
            val distance = abs(anchor.x - position.x) + abs(anchor.y - position.y)
            if (distance <= touch) return anchor.value
        }
        return null
    }

    /**
     * Applies one drag frame: the signed sweep angle [from] -> [to] (around [center]) converts
     * to progress, with snap-to-tick behavior. [velocityX] is the frame's horizontal
     * velocity, which releases [snapped] on a fast fling.
     */
    fun turn(from: Offset, to: Offset, center: Offset, velocityX: Float, width: Float) {
        // delta is the signed angle from [from] to [to]. It is wrapped into (-π, π] so crossing
        // the atan2 seam at ±π gives a small step instead of a near-2π jump.
        val previousAngle = atan2(to.y - center.y, to.x - center.x)
        val currentAngle = atan2(from.y - center.y, from.x - center.x)
        var delta = previousAngle - currentAngle
        if (delta > PI) delta -= 2f * PI.toFloat()
        else if (delta < -PI) delta += 2f * PI.toFloat()
        if (delta == 0f) return

        cancelAnimation()
        val goingDown = if (rtl) delta < 0f else delta > 0f
        // -0.021 and 1.021 are the overscroll limits; further turning outward there is ignored.
        if (goingDown && progress <= -0.021f) return
        if (!goingDown && progress >= 1.021f) return

        var step = abs(toDegrees(delta)) / scale.spanDeg
        // Rubber band past the ends: a compressed spring instead of a hard stop.
        if (!goingDown && progress >= 1f || goingDown && progress <= 0f) step *= 0.04f

        val previousPosition = progress
        var target = when {
            goingDown -> max(previousPosition - step, -0.021f)
            else -> min(previousPosition + step, 1.021f)
        }

        // Held on a snap point: keep it until the finger moves a slop-sized distance away,
        // or the gesture turns into a fast fling.
        if (snapped) {
            // Slop shrinks as velocityX grows and doubles at zoom 10 or below. With width 1000 and
            // velocityX 0 it is 0.31 × 1000 × 0.104 × 2 / 3 ≈ 21.5 px (≈ 10.7 px above 10). At
            // velocityX 400 it reaches 0.
            val slop = (0.31f + (-0.155f * velocityX) / 200f) * width * 0.104f *
                (if (displayValue > 10f) 1f else 2f) / 3f
            if ((to - snapPoint).getDistance() <= slop) return
        }

        // Snap candidates between the previous and the new position.
        var snappedPosition = -1f
        val high = max(previousPosition, target)
        if (previousPosition != target) {
            // This assumes stopPositions is ascending; stops past the larger of the two positions
            // end the scan.
            for (stop in scale.stopPositions) {
                if (stop > previousPosition && stop <= target ||
                    stop < previousPosition && stop >= target
                ) {
                    snappedPosition = stop
                    break
                }
                if (stop > high) break
            }
        }
        // Only slow frames snap; a fast frame passes over stops and clears any hold.
        if (snappedPosition >= 0f && velocityX < 200f) {
            snapped = true
            snapPoint = to
            target = snappedPosition
        } else {
            snapped = false
        }

        applyProgress(target)

        // The thresholds sit just inside the ±0.021 clamp so the clamped value still matches. The
        // edge response fires once until release re-arms it.
        if (edgeHapticArmed && (target <= -0.020999f || target >= 1.0209991f)) {
            edgeHapticArmed = false
            haptic(CouiHapticEffect.EdgeShort)
        }
        report(fromGesture = true)
    }

    /** Eases back into range if the control was pushed past an end; re-arms the edge response. */
    fun release(scope: CoroutineScope) {
        snapped = false
        edgeHapticArmed = true
        val from = progress
        val to = when {
            from < 0f -> 0f
            from > 1f -> 1f
            else -> return
        }
        launch(scope) {
            runTween(durationMillis = 500, easing = MoveEaseEasing) {
                applyProgress(from + (to - from) * it)
            }
            // Sets the exact end even if the easing doesn't map 1 to exactly 1.
            applyProgress(to)
        }
    }

    /** Programmatic move (e.g. "switch to x1"): eases to [value] and reports it. */
    fun glideTo(scope: CoroutineScope, value: Float) {
        val from = progress
        val to = scale.positionOf(value)
        haptic(CouiHapticEffect.Strength)
        launch(scope) {
            runTween(durationMillis = 300, easing = MoveEaseEasing) {
                applyProgress(from + (to - from) * it)
                // fromGesture = false: programmatic glides give no per-tick response, only the one
                // at the start.
                report(fromGesture = false)
            }
            applyProgress(to)
            report(fromGesture = false)
        }
    }

    private fun applyProgress(value: Float) {
        progress = value.coerceIn(-0.021f, 1.021f)
        val raw = scale.valueAt(progress)
        // Hold the shown label while the value stays within 0.1 of it.
        val held = if (abs(raw - displayValue) < 0.1f && raw.floorTenth() != displayValue) displayValue else raw
        displayValue = held.coerceIn(scale.minZoom, scale.maxZoom).floorTenth()
    }

    private fun report(fromGesture: Boolean) {
        val value = scale.valueAt(progress)
        // Unchanged values are neither reported nor allowed to tick.
        if (value == reportedValue) return
        if (fromGesture && crossesTick(lastHapticValue, value)) {
            haptic(CouiHapticEffect.Strength)
        }
        lastHapticValue = value
        reportedValue = value
        onUserValue(value)
    }

    private fun crossesTick(from: Float, to: Float): Boolean {
        val values = scale.stopValues
        // The first and last stop values are skipped; the ends get the edge response instead.
        for (i in 1 until values.lastIndex) {
            val tick = values[i]
            if (tick > from && tick <= to || tick < from && tick >= to) return true
        }
        // Above zoom 20, every multiple of 5 also ticks. Going 23 → 26 hits 25 via nearest; going
        // 26 → 24 gives nearest 20, so 25 is caught by the nearest + 5 test.
        if (to > 20f) {
            val nearest = floor(to / 5f) * 5f
            if (nearest > from && nearest <= to) return true
            if (nearest + 5f < from && nearest + 5f >= to) return true
        }
        return false
    }

    private fun launch(scope: CoroutineScope, block: suspend () -> Unit) {
        // Only one animation runs at a time; a new one cancels the previous, which [animating]
        // reflects.
        cancelAnimation()
        job = scope.launch { block() }
    }

    private suspend fun runTween(durationMillis: Int, easing: Easing, onFrame: (Float) -> Unit) {
        val start = withFrameMillis { it }
        while (true) {
            val now = withFrameMillis { it }
            val fraction = ((now - start).toFloat() / durationMillis).coerceAtMost(1f)
            onFrame(easing.transform(fraction))
            if (fraction >= 1f) break
        }
    }
}
