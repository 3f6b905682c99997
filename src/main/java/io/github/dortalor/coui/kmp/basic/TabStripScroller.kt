package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.withFrameNanos
import io.github.dortalor.coui.kmp.utils.COUIPhysicalAnimation
import io.github.dortalor.coui.kmp.utils.COUIReboundOverScroller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Drives the tab strip's scroll position: dragging with over-scroll resistance,
 * flinging and springing back through the shared [COUIReboundOverScroller]
 * physics, and animating to a target position.
 */
internal class TabStripScroller {
    private val scroller = COUIReboundOverScroller(3.2f)

    var value: Float
        get() = valueState.floatValue
        set(value) {
            valueState.floatValue = value
        }
    var dragging = false
        private set

    private val valueState = mutableFloatStateOf(0f)
    private var job: Job? = null

    // Fractional pixels dropped by the gesture each move, so slow drags still add
    // up instead of truncating to zero displacement every frame.
    private var pendingDrag = 0f

    // Set while a fling runs; enables over-fling deceleration and edge notifications.
    private var flingStrictSpan = false
    var range = 0f
    var maxOverScroll = 1

    /** When false, positions are clamped to `0..range`. */
    var canScroll = false

    /** Invoked when the strip is released past an edge or a fling crosses one. */
    var onEdge: () -> Unit = {}

    fun stop() {
        job?.cancel()
        job = null
        scroller.setAtRest()
    }

    fun touchDown() {
        stop()
        // Cancelling the loop skips its own reset after the loop, so a fling flag can survive
        // until here.
        flingStrictSpan = false
        dragging = false
    }

    fun dragStarted() {
        stop()
        dragging = true
        pendingDrag = 0f
    }

    /** Applies a drag delta, resisting movement beyond the edges. */
    fun drag(delta: Float) {
        pendingDrag += delta
        val intDelta = pendingDrag.toInt()
        if (intDelta == 0) return
        // Truncation keeps the remainder's sign, so fractions carry over. Three 0.4 deltas reach
        // 1.2, move 1 pixel and leave 0.2 pending.
        pendingDrag -= intDelta
        val rangeInt = range.toInt()
        val current = value.roundToInt()
        val dragDelta = when {
            // Past the start edge, current itself is the (negative) over-scroll distance fed to
            // the resistance curve.
            current < 0 -> COUIPhysicalAnimation.calcRealOverScrollDist(
                intDelta,
                current,
                maxOverScroll
            )

            // Past the end edge, only the overshoot beyond range is passed, not the absolute
            // position.
            current > rangeInt -> COUIPhysicalAnimation.calcRealOverScrollDist(
                intDelta,
                current - rangeInt,
                maxOverScroll
            )

            else -> intDelta
        }
        overScrolled(current + dragDelta)
    }

    fun release(scope: CoroutineScope, velocity: Float, minimumVelocity: Float) {
        dragging = false
        // 0 = before-start edge, range = after-end edge, in between
        // = the resting span.
        val xVelocity = velocity.toInt()
        val current = value.roundToInt()
        val rangeInt = range.toInt()
        when {
            abs(xVelocity) <= minimumVelocity -> springBack(scope)

            // Past an edge: a slow release springs back carrying its velocity,
            // a fast one flings.
            current < 0 -> {
                // The scroller gets the negated velocity. Here a fast release heading back into
                // the span (scroller velocity of 1500 or more) flings; anything slower springs
                // back.
                if (xVelocity > -1500) {
                    scroller.setVelocity(-xVelocity.toDouble())
                    springBack(scope)
                } else {
                    fling(scope, -xVelocity)
                }
            }

            current > rangeInt -> {
                // Mirror of the start edge: only a scroller velocity of -1500 or lower, heading
                // back toward 0, flings.
                if (xVelocity < 1500) {
                    scroller.setVelocity(-xVelocity.toDouble())
                    springBack(scope)
                } else {
                    fling(scope, -xVelocity)
                }
            }

            // Inside the resting span, edges included, an above-minimum velocity flings.
            else -> fling(scope, -xVelocity)
        }
        // Fires once for any release outside the span, whichever branch ran.
        if (current < 0 || current > rangeInt) {
            onEdge()
        }
    }

    /** Springs back into the resting span when released without a drag. */
    fun releaseWithoutDrag(scope: CoroutineScope) {
        springBack(scope)
    }

    /** Animates the strip to [target] with [spec]. */
    fun animateTo(scope: CoroutineScope, target: Float, spec: AnimationSpec<Float>) {
        stop()
        if (value == target) return
        job = scope.launch {
            animate(value, target, animationSpec = spec) { current, _ ->
                value = current
            }
        }
    }

    private fun springBack(scope: CoroutineScope) {
        // The loop only starts when springBack returns true.
        if (scroller.springBack(value.roundToInt(), 0, range.toInt())) run(scope)
    }

    private fun fling(scope: CoroutineScope, velocity: Int) {
        flingStrictSpan = true
        job?.cancel()
        job = scope.launch {
            // The first frame anchors the scroller clock; no positions apply on it.
            withFrameNanos { nanos ->
                scroller.fling(
                    value.roundToInt(),
                    velocity,
                    nanos / 1_000_000,
                    1f / 120f
                )
            }
            loop()
        }
    }

    private fun run(scope: CoroutineScope) {
        // Only the job is cancelled. stop() would call setAtRest and drop the velocity that
        // release() set before springBack.
        job?.cancel()
        job = scope.launch { loop() }
    }

    private suspend fun loop() {
        var lastNanos = -1L
        while (true) {
            val keepRunning = withFrameNanos { nanos ->
                val dt = if (lastNanos < 0L) 0f
                else (nanos - lastNanos) / 1_000_000_000f
                lastNanos = nanos
                // Time goes in as milliseconds, the step as seconds.
                val running = scroller.update(nanos / 1_000_000, dt)
                overScrolled(scroller.getPosition().roundToInt())
                running
            }
            if (!keepRunning) break
        }
        scroller.setAtRest()
        flingStrictSpan = false
    }

    /** Dampens the predicted position inside the over-scroll. */
    private fun overScrolled(target: Int) {
        val rangeInt = range.toInt()
        var newPosition = target
        // Only flings get over-fling damping; drags were already resisted in drag().
        if ((newPosition < 0 || newPosition > rangeInt) && flingStrictSpan) {
            // The overshoot is measured from whichever edge was crossed.
            val base = if (newPosition >= rangeInt) rangeInt else 0
            newPosition = COUIPhysicalAnimation.calcOverFlingDecelerateDist(
                base,
                newPosition - base,
                maxOverScroll
            )
        }
        if (!canScroll) {
            // Content that can't scroll stays clamped to the resting span.
            newPosition = newPosition.coerceIn(0, rangeInt)
        }
        val current = value.roundToInt()
        // A fling crossing an edge notifies the listener and hands the edge to the
        // scroller physics.
        if (current >= 0 && newPosition < 0 && flingStrictSpan) {
            onEdge()
            scroller.notifyEdgeReached(newPosition, 0, 0, 0)
        }
        if (current <= rangeInt && newPosition > rangeInt && flingStrictSpan) {
            onEdge()
            scroller.notifyEdgeReached(newPosition, rangeInt, 0, rangeInt)
        }
        value = newPosition.toFloat()
    }
}
