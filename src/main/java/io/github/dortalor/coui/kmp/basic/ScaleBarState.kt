/*
 * Holds the position of a scale bar whose marks sit interval pixels apart: scroll is 0 at index 0
 * and falls to -(count - 1) * interval at the last index. Drags feed move, which keeps scroll in
 * that range, turns any excess into damped overscroll and reports index changes through
 * onIndexChange. release then rebounds the overscroll, snaps to the nearest mark, or runs a fling
 * tween that calls move once per frame. Every animation goes through launch, which cancels the
 * previous job first, so only one runs at a time.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class ScaleBarState(initialIndex: Int) {

    var scroll by mutableFloatStateOf(0f)

    /** Displacement past either end of the settled range. */
    var overscroll by mutableFloatStateOf(0f)

    var count = 1

    var syncedCount = -1

    var syncedInterval = 0f

    /** Pixel width of one step. */
    var interval = 1f

    /** Distance from a mark within which [indexAt] commits to that mark. */
    var tolerance = 0f

    var dragging = false

    var laidOut = false

    /** Last reported index, so the callback fires only when it changes. */
    var reportedIndex = initialIndex

    var onIndexChange: (Int, Boolean) -> Unit = { _, _ -> }

    /**
     * The overscroll magnitude is capped at thirty steps in either direction.
     */
    private val maxOverscroll: Float
        get() = interval * 30f

    private val minScroll: Float
        get() = -(count - 1) * interval

    /**
     * Rounds to the closest mark. With interval 10, a scroll of -26 gives 2.6, which rounds to
     * index 3.
     */
    fun nearestIndex(): Int =
        (-scroll / interval).roundToInt().coerceIn(0, count - 1)

    // region Layout

    /** Instant jump to [index]; cancels any running animation. */
    fun jumpTo(index: Int) {
        cancelAnimations()
        overscroll = 0f
        scroll = -index * interval
        reportedIndex = index
        syncedCount = count
        syncedInterval = interval
    }

    // endregion

    private var direction = 1

    private fun indexAt(distance: Float): Int {
        // With interval 10 and tolerance 2, distance 17 lies outside 8..12 and 18..22, so it gives
        // 1. Distance 19 falls in the second band and gives 2.
        val floor = (distance / interval).toInt()
        val below = floor * interval
        val above = (floor + 1) * interval
        // Within tolerance of a mark commits to that mark; a gap between marks stays on the lower one.
        val index = when {
            distance >= max(below - tolerance, 0f) && distance <= below + tolerance -> floor
            distance >= above - tolerance && distance <= above + tolerance -> floor + 1
            else -> floor
        }
        return index.coerceIn(0, count - 1)
    }

    private fun report(index: Int, fromUser: Boolean) {
        if (index != reportedIndex) {
            reportedIndex = index
            onIndexChange(index, fromUser)
        }
    }

    // region Motion

    private var job: Job? = null

    fun cancelAnimations() {
        job?.cancel()
        job = null
    }

    /** A live move: applies [delta] pixels, carrying anything past either end as overscroll. */
    fun move(delta: Float, fromUser: Boolean) {
        if (delta == 0f) return
        val dir = if (delta > 0f) 1 else -1
        // While overscroll is outstanding, a move against the last direction only shrinks the
        // overscroll toward zero. It never crosses zero, and scroll is left unchanged.
        if (direction != dir && overscroll != 0f) {
            // Reversing direction with overscroll outstanding bleeds the overscroll first.
            overscroll = if (dir == 1) min(overscroll + delta, 0f)
            else max(overscroll + delta, 0f)
            return
        }
        direction = dir

        var s = scroll + delta
        when {
            s >= 0f -> {
                // On first entry only 5% of the excess becomes overscroll. With scroll -3 and
                // delta 10, s is 7 and overscroll becomes 0.35. Later moves add 5% of each delta.
                overscroll = min(
                    if (overscroll == 0f) s * 0.05f else overscroll + 0.05f * delta,
                    maxOverscroll,
                )
                s = 0f
            }

            s <= minScroll -> {
                overscroll = max(
                    if (overscroll == 0f) (s - minScroll) * 0.05f else overscroll + 0.05f * delta,
                    -maxOverscroll,
                )
                s = minScroll
            }
        }
        scroll = s
        // -scroll is the positive distance from index 0, which is what indexAt expects.
        report(indexAt(-scroll), fromUser)
    }

    private fun settle(fromUser: Boolean) {
        val index = nearestIndex()
        scroll = -index * interval
        report(index, fromUser)
    }

    fun release(scope: CoroutineScope, velocity: Float) {
        // Any outstanding overscroll must spring back first, whatever the velocity.
        if (overscroll != 0f) {
            launch(scope) { reboundAndSettle() }
            return
        }

        // Below 500 pixels per second the bar snaps at once without animating.
        if (abs(velocity) < FLING_THRESHOLD) {
            settle(fromUser = true)
            return
        }
        val dense = count > ScaleBarDefaults.DenseCount
        val duration = if (dense) 600 else 400
        val easing = if (dense) CubicBezierEasing(0.3f, 0.1f, 0f, 1f)
        else CubicBezierEasing(0f, 0f, 0.58f, 1f)
        // The travel distance scales with velocity. At 1000 on a sparse bar it is 400 * 1000 /
        // 1000 * 0.3 = 120 pixels.
        val distance = duration * velocity / 1000f *
            if (dense) 0.15f else 0.3f

        launch(scope) {
            var last = 0f
            var bounced = false
            runTween(duration, easing) { value ->
                move((value - last) * distance, fromUser = true)
                last = value
                bounced = overscroll != 0f
                // Returning false stops the tween as soon as the fling pushes past an end, so the
                // rebound can take over.
                !bounced
            }
            if (bounced) reboundAndSettle() else settle(fromUser = true)
        }
    }

    private suspend fun reboundAndSettle() {
        val from = overscroll
        runTween(350, MoveEaseEasing) { p ->
            overscroll = (1f - p) * from
            true
        }
        overscroll = 0f
        settle(fromUser = true)
    }

    fun animateTo(scope: CoroutineScope, index: Int) {
        val from = scroll
        val to = -index * interval
        // reportedIndex is set before the animation without calling onIndexChange, so later moves
        // do not report this change again.
        reportedIndex = index
        launch(scope) {
            overscroll = 0f
            runTween(300, MoveEaseEasing) { p ->
                scroll = (to - from) * p + from
                true
            }
            scroll = to
        }
    }

    private fun launch(scope: CoroutineScope, block: suspend () -> Unit) {
        cancelAnimations()
        job = scope.launch { block() }
    }

    private suspend fun runTween(
        durationMillis: Int,
        easing: Easing,
        onFrame: (Float) -> Boolean,
    ) {
        // The first frame's timestamp is the zero point, so progress starts near 0 whenever the
        // tween begins.
        val start = withFrameMillis { it }
        while (true) {
            val time = withFrameMillis { it } - start
            val progress = (time.toFloat() / durationMillis).coerceAtMost(1f)
            if (!onFrame(easing.transform(progress))) return
            // The callback has already received progress 1 on this frame, so the final eased value
            // is always delivered before the loop ends.
            if (progress >= 1f) return
        }
    }

    // endregion

    private companion object {
        const val FLING_THRESHOLD = 500f

        val MoveEaseEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
    }
}
