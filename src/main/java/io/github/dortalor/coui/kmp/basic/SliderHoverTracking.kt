/*
 * Keeps a single hover flag for a slider thumb in step with mouse movement over the track. Each
 * pointer event either clears the flag, for exits, releases and non-mouse input, or places the
 * thumb centre from the animated value and checks whether the pointer's x lies within
 * cornerRadiusPx of it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import kotlin.math.abs
import kotlin.ranges.ClosedFloatingPointRange

internal suspend fun AwaitPointerEventScope.trackSliderHover(
    currentTrackHeight: Int,
    currentLayoutWidth: Int,
    animatedValueState: State<Float>,
    valueRange: ClosedFloatingPointRange<Float>,
    effectiveReverseDirection: Boolean,
    isHoveringThumb: MutableState<Boolean>,
) {
    while (true) {
        val event = awaitPointerEvent()
        val lastChange = event.changes.last()
        val isMouseMove = event.type != PointerEventType.Exit &&
            event.type != PointerEventType.Release &&
            lastChange.type == PointerType.Mouse

        if (!isMouseMove) {
            isHoveringThumb.value = false
            continue
        }

        val cornerRadiusPx = currentTrackHeight * TrackCapInsetRatio
        // For example, with cornerRadiusPx 8 and width 216, the thumb centre can span 200 px. A
        // value halfway through the range puts it at 8 + 100 = 108, so x from 100 to 116 counts as
        // hovering.
        val availableWidth = (currentLayoutWidth.toFloat() - (2f * cornerRadiusPx)).coerceAtLeast(0f)
        val minTouchTargetPx = cornerRadiusPx
        val newPos = lastChange.position
        val coercedCurrentValue = animatedValueState.value
        val trackRange = valueRange.endInclusive - valueRange.start
        val fraction = (coercedCurrentValue - valueRange.start) / trackRange
        val actualFraction = if (effectiveReverseDirection) 1f - fraction else fraction
        val thumbCenterX = actualFraction * availableWidth + cornerRadiusPx
        val isCurrentlyHovering = abs(newPos.x - thumbCenterX) <= minTouchTargetPx

        if (isHoveringThumb.value != isCurrentlyHovering) {
            isHoveringThumb.value = isCurrentlyHovering
        }
    }
}
