/*
 * Handles each position update from a flow for one picker wheel: it timestamps the update, feeds
 * the wheel's current position to the speed tracker, and then reports the position unless the
 * tracker is rebasing. Every setting and callback is held as State and read at each emission, so
 * the newest values are used without making a new collector.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.FlowCollector

internal class NumberPickerWheelCollector<T>(
    private val position: Animatable<Float, AnimationVector1D>,
    private val tracker: NumberPickerTracker,
    private val latestRowPx: State<Float>,
    private val latestMaxFlingVelocity: State<Float>,
    private val latestPerformHaptic: State<(CouiHapticEffect, Float) -> Unit>,
    private val latestPlayClick: State<() -> Unit>,
    private val latestOnValueChange: State<(Int) -> Unit>,
    private val latestCanWrap: State<Boolean>,
    private val latestItemCount: State<Int>,
    private val latestIgnoredIndex: State<Int>,
    private val latestRangeStart: State<Int>,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // One time mark is taken per update, so the speed tracking and the report see the same
        // instant.
        val observedAt = TimeSource.Monotonic.markNow()
        // The emitted value itself is not used; the position is read from the Animatable when the
        // update is handled.
        val p = position.value
        // Speed is tracked before the rebasing check, so it is updated even on updates that are
        // not reported.
        tracker.trackSpeed(
            position = p,
            now = observedAt,
            rowPx = latestRowPx.value,
            maxVelocity = latestMaxFlingVelocity.value,
        )
        // Reporting is skipped while the tracker is rebasing.
        if (!tracker.rebasing) {
            report(
                tracker = tracker,
                latestPerformHaptic = latestPerformHaptic,
                latestMaxFlingVelocity = latestMaxFlingVelocity,
                latestPlayClick = latestPlayClick,
                latestOnValueChange = latestOnValueChange,
                latestCanWrap = latestCanWrap,
                latestItemCount = latestItemCount,
                latestIgnoredIndex = latestIgnoredIndex,
                latestRangeStart = latestRangeStart,
                position = p,
                observedAt = observedAt,
            )
        }
    }
}
