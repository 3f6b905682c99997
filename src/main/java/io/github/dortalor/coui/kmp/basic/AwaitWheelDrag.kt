/*
 * Turns pointer input on a number picker wheel into motion of `position`, measured in rows, so a
 * value of 3.0 centres row index 3. `awaitWheelDrag` follows one press to release. A press above
 * or below the centre row starts a repeating `holdRepeat`. Moving past the touch slop drags the
 * wheel, and on release the code flings, steps one row for a tap, or settles. Every animation goes
 * through `launchAnimation`, which keeps a single job in `animationJob`, so a new step, fling or
 * settle replaces the previous one. `settle` rounds to a row and calls `report`, which fires the
 * haptic, click and value callbacks, then rebases a wrapped position back into range through the
 * tracker.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density

import io.github.dortalor.coui.kmp.utils.CouiHapticEffect

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.time.TimeSource

/**
 * Handles a single gesture from first down to release or loss of the pointer; the `State`
 * parameters are read at the moment of use, so values changed during the gesture apply at once.
 */
internal suspend fun AwaitPointerEventScope.awaitWheelDrag(
    visibleItemCount: Int,
    scope: CoroutineScope,
    position: Animatable<Float, AnimationVector1D>,
    touchSlop: Float,
    maxFlingVelocity: Float,
    minFlingVelocity: Float,
    longPressTimeout: Long,
    pressed: MutableState<Boolean>,
    animationJob: MutableState<Job?>,
    latestCanWrap: State<Boolean>,
    latestItemCount: State<Int>,
    pickerTracker: NumberPickerTracker,
    latestPerformHaptic: State<(CouiHapticEffect, Float) -> Unit>,
    latestMaxFlingVelocity: State<Float>,
    latestPlayClick: State<() -> Unit>,
    latestOnValueChange: State<(Int) -> Unit>,
    latestIgnoredIndex: State<Int>,
    latestRangeStart: State<Int>,
    latestStepInterval: State<Long>,
    density: Density,
) {
    // With `requireUnconsumed = false`, a down already consumed by another handler still starts
    // the gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Example: a height of 300 px with 5 visible items gives 60 px rows and a `centerY` of 150, so
    // the centre row spans y 120 to 180.
    val rowPx = size.height / visibleItemCount.toFloat()
    val centerY = size.height / 2f
    pressed.value = true

    // A press always stops a running animation; if one was running, the press only stops it.
    val job = animationJob.value
    // Read before the cancel below, because a cancelled job no longer reports `isActive`.
    val wasAnimating = job != null && job.isActive
    animationJob.value?.cancel()
    // A press above (-1) or below (1) the center row repeats steps in that direction while held.
    val holdDirection = when {
        wasAnimating -> 0
        // With the 60 px rows above, a down at y 100 gives -1, one at y 200 gives 1, and one at y
        // 150 gives 0.
        down.position.y < centerY - rowPx / 2f -> -1
        down.position.y > centerY + rowPx / 2f -> 1
        else -> 0
    }

    // Launched in `scope` rather than in the pointer scope, so its delays run while the loop below
    // waits for events; it is cancelled on a drag or on release.
    val holdJob = if (holdDirection != 0) scope.launch {
        holdRepeat(
            longPressTimeout = longPressTimeout,
            direction = holdDirection,
            position = position,
            animationJob = animationJob,
            latestCanWrap = latestCanWrap,
            latestItemCount = latestItemCount,
            pickerTracker = pickerTracker,
            latestPerformHaptic = latestPerformHaptic,
            latestMaxFlingVelocity = latestMaxFlingVelocity,
            latestPlayClick = latestPlayClick,
            latestOnValueChange = latestOnValueChange,
            latestIgnoredIndex = latestIgnoredIndex,
            latestRangeStart = latestRangeStart,
            scope = scope,
            latestStepInterval = latestStepInterval,
        )
    } else null
    // Seeded with the down, so the release velocity covers the whole gesture.
    val velocityTracker = VelocityTracker().apply {
        addPosition(down.uptimeMillis, down.position)
    }
    var isDragging = false
    // Reset to the live position once the drag starts, since an animation may have moved it since
    // the down.
    var dragOffset = position.value
    var lastMovePosition = down.position.y
    var lastMoveDelta = 0f
    // These keep the down values if the pointer is lost; `pressReleased` then stays false, which
    // rules out the fling and tap branches.
    var releaseUptime = down.uptimeMillis
    var releaseY = down.position.y
    var pressReleased = false

    while (true) {
        val event = awaitPointerEvent()
        // Losing the tracked pointer ends the gesture without a release.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break

        // Fed with every change of the tracked pointer; only used for the release velocity.
        velocityTracker.addPosition(change.uptimeMillis, change.position)

        if (change.pressed) {
            // Slop is measured from the down point. The event that crosses it moves nothing, and
            // `lastMovePosition` is updated below, so the slop distance itself never moves the
            // wheel.
            if (!isDragging && abs(change.position.y - down.position.y) > touchSlop) {
                isDragging = true
                // Past the touch slop the gesture is a drag: the hold and any running animation stop,
                // and the drag continues from the wheel's current position.
                holdJob?.cancel()
                animationJob.value?.cancel()
                dragOffset = position.value
            } else if (isDragging) {
                // Example: with 60 px rows, the finger moving down 30 px lowers `dragOffset` by
                // 0.5 row; without wrapping it stays clamped to the first and last rows.
                lastMoveDelta = change.position.y - lastMovePosition
                dragOffset = clampPosition(
                    latestCanWrap = latestCanWrap,
                    latestItemCount = latestItemCount,
                    position = dragOffset - lastMoveDelta / rowPx,
                )
                val target = dragOffset
                // `snapTo` suspends, so it runs in `scope`; `target` is a copy so later edits to
                // `dragOffset` do not change this snap.
                scope.launch { position.snapTo(target) }
            }
            if (isDragging) {
                // Before the slop is crossed the change is left unconsumed.
                change.consume()
            }
            lastMovePosition = change.position.y
        } else {
            // A lifted pointer ends the loop; its time and y decide between a tap and a long press
            // below.
            pressReleased = true
            releaseUptime = change.uptimeMillis
            releaseY = change.position.y
            break
        }
    }

    // The gesture is over: a hold stops when the finger lifts.
    holdJob?.cancel()
    pressed.value = false

    // Clamped to plus or minus `maxFlingVelocity`, then scaled by `NumberPickerFlingVelocityRatio`
    // when passed to `fling`.
    val velocity = velocityTracker.calculateVelocity().y.coerceIn(-maxFlingVelocity, maxFlingVelocity)
    // Read before anything below starts a new animation.
    val wasAnimatingOnRelease = animationJob.value?.isActive == true

    // Branch order matters. A fast release flings even if it looks like a tap. A press that
    // stopped an animation never counts as a tap; since that animation was cancelled, it falls to
    // the last branch and settles.
    when {
        // A fast release flings.
        pressReleased && abs(velocity) > minFlingVelocity -> fling(
            density = density,
            pickerTracker = pickerTracker,
            position = position,
            latestCanWrap = latestCanWrap,
            latestItemCount = latestItemCount,
            latestPerformHaptic = latestPerformHaptic,
            latestMaxFlingVelocity = latestMaxFlingVelocity,
            latestPlayClick = latestPlayClick,
            latestOnValueChange = latestOnValueChange,
            latestIgnoredIndex = latestIgnoredIndex,
            latestRangeStart = latestRangeStart,
            scope = scope,
            animationJob = animationJob,
            velocity = velocity * NumberPickerFlingVelocityRatio,
            rowPx = rowPx,
            dragOffset = if (isDragging) dragOffset else position.value,
            lastMoveDelta = lastMoveDelta,
        )

        // A short tap that stayed within the touch slop.
        pressReleased && !wasAnimating &&
            !(abs(releaseY - down.position.y) > touchSlop) &&
            releaseUptime - down.uptimeMillis < longPressTimeout -> {
            // Row of the tap relative to the center row.
            val rawIndex = floor(releaseY / rowPx).toInt() - visibleItemCount / 2
            // A tap above or below the center row steps one item toward it; a tap on the center row settles.
            if (rawIndex != 0) {
                // Example: 5 visible rows of 60 px and a release at y 10 give floor(0.17) - 2 =
                // -2, and `sign` turns that into one row back, not two.
                step(
                    position = position,
                    animationJob = animationJob,
                    latestCanWrap = latestCanWrap,
                    latestItemCount = latestItemCount,
                    pickerTracker = pickerTracker,
                    latestPerformHaptic = latestPerformHaptic,
                    latestMaxFlingVelocity = latestMaxFlingVelocity,
                    latestPlayClick = latestPlayClick,
                    latestOnValueChange = latestOnValueChange,
                    latestIgnoredIndex = latestIgnoredIndex,
                    latestRangeStart = latestRangeStart,
                    scope = scope,
                    deltaRows = rawIndex.sign,
                )
            } else {
                // Run as the tracked animation so that the next press can cancel it.
                launchAnimation(scope, animationJob) {
                    settle(
                        position = position,
                        pickerTracker = pickerTracker,
                        latestCanWrap = latestCanWrap,
                        latestItemCount = latestItemCount,
                        latestPerformHaptic = latestPerformHaptic,
                        latestMaxFlingVelocity = latestMaxFlingVelocity,
                        latestPlayClick = latestPlayClick,
                        latestOnValueChange = latestOnValueChange,
                        latestIgnoredIndex = latestIgnoredIndex,
                        latestRangeStart = latestRangeStart,
                    )
                }
            }
        }

        // Otherwise settle, unless an animation is still running.
        !wasAnimatingOnRelease -> launchAnimation(scope, animationJob) {
            // Reached after a slow drag, a lost pointer, or a long press on the centre row.
            settle(
                position = position,
                pickerTracker = pickerTracker,
                latestCanWrap = latestCanWrap,
                latestItemCount = latestItemCount,
                latestPerformHaptic = latestPerformHaptic,
                latestMaxFlingVelocity = latestMaxFlingVelocity,
                latestPlayClick = latestPlayClick,
                latestOnValueChange = latestOnValueChange,
                latestIgnoredIndex = latestIgnoredIndex,
                latestRangeStart = latestRangeStart,
            )
        }
    }
}

/** Without wrapping, the position stays between the first and the last row. */
internal fun clampPosition(
    latestCanWrap: State<Boolean>,
    latestItemCount: State<Int>,
    position: Float,
): Float = if (latestCanWrap.value) position else position.coerceIn(0f, (latestItemCount.value - 1).toFloat())

/**
 * With wrapping, `mod` always gives a non-negative index: for 10 items, -1 becomes 9 and 12
 * becomes 2. Without wrapping the index is clamped to 0 through 9.
 */
internal fun wrapIndex(latestCanWrap: State<Boolean>, latestItemCount: State<Int>, index: Int): Int =
    if (latestCanWrap.value) index.mod(latestItemCount.value) else index.coerceIn(0, latestItemCount.value - 1)

/**
 * Example: a range start of 5 and index 3 give 8; the ignored index gives
 * `NumberPickerDefaults.ignoredValue` instead.
 */
private fun valueAt(latestIgnoredIndex: State<Int>, latestRangeStart: State<Int>, index: Int): Int =
    if (index == latestIgnoredIndex.value) NumberPickerDefaults.ignoredValue else latestRangeStart.value + index

/** Cancels the running wheel animation and starts [block] in its place. */
internal fun launchAnimation(
    scope: CoroutineScope,
    animationJob: MutableState<Job?>,
    block: suspend () -> Unit,
) {
    // Cancelling first means only one job drives `position` at a time; the new job is stored so
    // the next press or step can find it.
    animationJob.value?.cancel()
    animationJob.value = scope.launch { block() }
}

/**
 * Reports a new value once [position] has moved past the hysteresis band around the reported row,
 * with a haptic tick (at most one per interval), the click sound and the callback.
 */
internal fun report(
    tracker: NumberPickerTracker,
    latestPerformHaptic: State<(CouiHapticEffect, Float) -> Unit>,
    latestMaxFlingVelocity: State<Float>,
    latestPlayClick: State<() -> Unit>,
    latestOnValueChange: State<(Int) -> Unit>,
    latestCanWrap: State<Boolean>,
    latestItemCount: State<Int>,
    latestIgnoredIndex: State<Int>,
    latestRangeStart: State<Int>,
    position: Float,
    observedAt: TimeSource.Monotonic.ValueTimeMark,
) {
    // While wrapping, `next` follows the unwrapped position and can leave 0 until count - 1. An
    // unchanged index returns here, so repeated calls on the same row stay silent.
    val next = numberPickerHysteresisIndex(tracker.reported, position)
    if (next == tracker.reported) return
    tracker.reported = next
    // Only the haptic is throttled; the click and the value callback fire on every change of
    // index.
    if (tracker.takeHapticSlot(observedAt)) {
        latestPerformHaptic.value(
            CouiHapticEffect.Strength,
            numberPickerHapticIntensity(tracker.speed, latestMaxFlingVelocity.value),
        )
    }
    latestPlayClick.value()
    // `next` is folded by `wrapIndex` before `valueAt`, so listeners only see values in range.
    latestOnValueChange.value(
        valueAt(latestIgnoredIndex, latestRangeStart, wrapIndex(latestCanWrap, latestItemCount, next)),
    )
}

/** Animates the wheel onto the nearest row, reports it and folds the position back into range. */
internal suspend fun settle(
    position: Animatable<Float, AnimationVector1D>,
    pickerTracker: NumberPickerTracker,
    latestCanWrap: State<Boolean>,
    latestItemCount: State<Int>,
    latestPerformHaptic: State<(CouiHapticEffect, Float) -> Unit>,
    latestMaxFlingVelocity: State<Float>,
    latestPlayClick: State<() -> Unit>,
    latestOnValueChange: State<(Int) -> Unit>,
    latestIgnoredIndex: State<Int>,
    latestRangeStart: State<Int>,
) {
    // Example: position 4.6 rounds to 5; without wrapping and with 5 items it is clamped to 4.
    // With wrapping, 12.4 becomes 12 and is folded later.
    val target = clampPosition(latestCanWrap, latestItemCount, position.value.roundToInt().toFloat())
    // A wheel already on its row skips the animation and goes straight to reporting.
    if (position.value != target) {
        position.animateTo(
            target,
            animationSpec = tween(NumberPickerSnapDurationMillis, easing = NumberPickerSnapEasing),
        )
    }
    // If the animation was cancelled, `animateTo` throws and this report is not reached; the job
    // that replaced it reports instead.
    report(
        tracker = pickerTracker,
        latestPerformHaptic = latestPerformHaptic,
        latestMaxFlingVelocity = latestMaxFlingVelocity,
        latestPlayClick = latestPlayClick,
        latestOnValueChange = latestOnValueChange,
        latestCanWrap = latestCanWrap,
        latestItemCount = latestItemCount,
        latestIgnoredIndex = latestIgnoredIndex,
        latestRangeStart = latestRangeStart,
        position = position.value,
        observedAt = TimeSource.Monotonic.markNow(),
    )
    // Example: with wrapping and 10 items, a settled position of 12 gives index 2.
    val index = wrapIndex(latestCanWrap, latestItemCount, position.value.roundToInt())
    // Nothing to fold: the position is already in range and the tracker agrees.
    if (position.value == index.toFloat() && pickerTracker.reported == index) return
    // Snaps 12 to 2 and sets `reported` directly rather than through `report`, so the fold fires
    // no second click or callback; `rebasing` is set during the snap.
    pickerTracker.rebase(index) { position.snapTo(index.toFloat()) }
}

/** Steps the wheel by [deltaRows], starting from the running animation's target so steps chain. */
internal fun step(
    position: Animatable<Float, AnimationVector1D>,
    animationJob: MutableState<Job?>,
    latestCanWrap: State<Boolean>,
    latestItemCount: State<Int>,
    pickerTracker: NumberPickerTracker,
    latestPerformHaptic: State<(CouiHapticEffect, Float) -> Unit>,
    latestMaxFlingVelocity: State<Float>,
    latestPlayClick: State<() -> Unit>,
    latestOnValueChange: State<(Int) -> Unit>,
    latestIgnoredIndex: State<Int>,
    latestRangeStart: State<Int>,
    scope: CoroutineScope,
    deltaRows: Int,
) {
    // Chaining: if an animation toward 7 is running while the value is 6.4, `from` is 7, so the
    // next step goes to 8 instead of to 7 again.
    val from = if (animationJob.value?.isActive == true) {
        position.targetValue.roundToInt()
    } else {
        position.value.roundToInt()
    }
    // Without wrapping, a step past an end clamps, so the target equals `from` and only the settle
    // below runs.
    val target = clampPosition(latestCanWrap, latestItemCount, (from + deltaRows).toFloat())
    launchAnimation(scope, animationJob) {
        // The step animation ends in `settle`, which reports the new value and folds a wrapped
        // position.
        position.animateTo(
            target,
            animationSpec = tween(NumberPickerSnapDurationMillis, easing = NumberPickerFlingEasing),
        )
        settle(
            position, pickerTracker, latestCanWrap, latestItemCount, latestPerformHaptic,
            latestMaxFlingVelocity, latestPlayClick, latestOnValueChange, latestIgnoredIndex, latestRangeStart,
        )
    }
}

/** While a row above or below the centre is held, steps toward it after the long-press timeout. */
internal suspend fun holdRepeat(
    longPressTimeout: Long,
    direction: Int,
    position: Animatable<Float, AnimationVector1D>,
    animationJob: MutableState<Job?>,
    latestCanWrap: State<Boolean>,
    latestItemCount: State<Int>,
    pickerTracker: NumberPickerTracker,
    latestPerformHaptic: State<(CouiHapticEffect, Float) -> Unit>,
    latestMaxFlingVelocity: State<Float>,
    latestPlayClick: State<() -> Unit>,
    latestOnValueChange: State<(Int) -> Unit>,
    latestIgnoredIndex: State<Int>,
    latestRangeStart: State<Int>,
    scope: CoroutineScope,
    latestStepInterval: State<Long>,
) {
    // A release or drag before the long-press timeout cancels this job, so no step is taken and
    // the tap logic handles the press.
    delay(longPressTimeout)
    while (true) {
        // `step` only launches the animation and returns, so `delay(interval)` sets the pace. Each
        // step replaces the previous animation but starts from its target.
        step(
            position, animationJob, latestCanWrap, latestItemCount, pickerTracker, latestPerformHaptic,
            latestMaxFlingVelocity, latestPlayClick, latestOnValueChange, latestIgnoredIndex, latestRangeStart,
            scope, direction,
        )
        // A non-positive interval stops after one step.
        val interval = latestStepInterval.value
        if (interval <= 0L) break
        delay(interval)
    }
}

/** Flings from [dragOffset] with the spline model, landing on a row, then settles. */
internal fun fling(
    density: Density,
    pickerTracker: NumberPickerTracker,
    position: Animatable<Float, AnimationVector1D>,
    latestCanWrap: State<Boolean>,
    latestItemCount: State<Int>,
    latestPerformHaptic: State<(CouiHapticEffect, Float) -> Unit>,
    latestMaxFlingVelocity: State<Float>,
    latestPlayClick: State<() -> Unit>,
    latestOnValueChange: State<(Int) -> Unit>,
    latestIgnoredIndex: State<Int>,
    latestRangeStart: State<Int>,
    scope: CoroutineScope,
    animationJob: MutableState<Job?>,
    velocity: Float,
    rowPx: Float,
    dragOffset: Float,
    lastMoveDelta: Float,
) {
    // Fling distance and duration come from the scaled velocity and the screen density; the
    // distance is then turned into whole rows using `rowPx`.
    val fling = numberPickerFling(velocity, density.density)
    val rows = numberPickerQuantisedRows(fling.distance, rowPx)
    // The landing row is derived from the hysteresis index at the drag offset, the last finger
    // move in rows, the velocity and the quantised rows.
    val target = numberPickerFlingTarget(
        reported = numberPickerHysteresisIndex(pickerTracker.reported, dragOffset),
        position = dragOffset,
        lastMoveRows = lastMoveDelta / rowPx,
        velocity = velocity,
        rows = rows,
    )
    launchAnimation(scope, animationJob) {
        // Without wrapping, the bounds stop the fling at the first or last row instead of
        // overshooting.
        if (!latestCanWrap.value) position.updateBounds(0f, (latestItemCount.value - 1).toFloat())
        try {
            if (position.value != target) {
                // The duration is at least 1 ms, so a zero-length fling still gives a valid tween.
                position.animateTo(
                    target,
                    animationSpec = tween(fling.durationMillis.coerceAtLeast(1), easing = NumberPickerFlingEasing),
                )
            }
        } finally {
            // Bounds are cleared even on cancellation, so later drags and the wrapped `snapTo` in
            // `rebase` are not limited to the old range.
            position.updateBounds(null, null)
        }
        // Settling after the fling reports the landing row and folds a wrapped position back into
        // range.
        settle(
            position, pickerTracker, latestCanWrap, latestItemCount, latestPerformHaptic,
            latestMaxFlingVelocity, latestPlayClick, latestOnValueChange, latestIgnoredIndex, latestRangeStart,
        )
    }
}
