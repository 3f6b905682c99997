/*
 * Watches pointer events on a two-thumb slider and keeps one hover flag per thumb in step with the
 * mouse position. Each event either clears both flags, for exits, releases and non-mouse input, or
 * rebuilds both thumb centres from the animated values and tests the pointer's x distance against
 * a band of cornerRadiusPx on either side. The loop suspends in awaitPointerEvent and only ends
 * when the surrounding pointer-input coroutine is cancelled.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import kotlin.math.abs
import kotlin.ranges.ClosedFloatingPointRange

internal suspend fun AwaitPointerEventScope.trackRangeSliderHover(
    currentTrackHeight: Int,
    currentLayoutWidth: Int,
    animatedStartValueState: State<Float>,
    valueRange: ClosedFloatingPointRange<Float>,
    animatedEndValueState: State<Float>,
    isRtl: Boolean,
    isHoveringStartThumb: MutableState<Boolean>,
    isHoveringEndThumb: MutableState<Boolean>,
) {
    while (true) {
        val event = awaitPointerEvent()
        val lastChange = event.changes.last()
        val isMouseMove = event.type != PointerEventType.Exit &&
            event.type != PointerEventType.Release &&
            lastChange.type == PointerType.Mouse

        // Touch or pen input, a release, or the pointer leaving all clear both flags, so hover
        // only lasts through plain mouse movement.
        if (!isMouseMove) {
            isHoveringStartThumb.value = false
            isHoveringEndThumb.value = false
            continue
        }

        val cornerRadiusPx = currentTrackHeight * TrackCapInsetRatio
        val availableWidth = (currentLayoutWidth.toFloat() - (2f * cornerRadiusPx)).coerceAtLeast(0f)
        val minTouchTargetPx = cornerRadiusPx
        val newPos = lastChange.position
        val coercedStartValue = animatedStartValueState.value
        val coercedEndValue = animatedEndValueState.value
        val trackRange = valueRange.endInclusive - valueRange.start
        val startFraction = (coercedStartValue - valueRange.start) / trackRange
        val endFraction = (coercedEndValue - valueRange.start) / trackRange
        // In RTL the fraction is mirrored, so the start of the value range sits at the right edge.
        val actualStartFraction = if (isRtl) 1f - startFraction else startFraction
        val actualEndFraction = if (isRtl) 1f - endFraction else endFraction
        val startThumbCenterX = cornerRadiusPx + (actualStartFraction * availableWidth)
        val endThumbCenterX = cornerRadiusPx + (actualEndFraction * availableWidth)

        // Each thumb is tested on its own, so two thumbs closer than twice the band can both read
        // as hovered at once.
        val isHoveringOnStart = abs(newPos.x - startThumbCenterX) <= minTouchTargetPx
        val isHoveringOnEnd = abs(newPos.x - endThumbCenterX) <= minTouchTargetPx

        if (isHoveringStartThumb.value != isHoveringOnStart) {
            isHoveringStartThumb.value = isHoveringOnStart
        }
        if (isHoveringEndThumb.value != isHoveringOnEnd) {
            isHoveringEndThumb.value = isHoveringOnEnd
        }
    }
}
