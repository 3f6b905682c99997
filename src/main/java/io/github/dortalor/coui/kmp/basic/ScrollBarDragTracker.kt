/*
 * Decides whether a press grabs the scroll bar thumb, then drives the drag until the pointer
 * lifts. A press counts only when the bar is visible (opacity above zero), lies in the hit strip
 * and falls on the thumb. It then marks dragging, forces full opacity, cancels the fade-out and
 * passes each movement to the slider adapter.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange

internal suspend fun AwaitPointerEventScope.handleScrollBarDrag(
    sliderAdapter: SliderAdapter,
    isVertical: Boolean,
    beforeTrackPaddingPx: Float,
    fadeOut: ScrollBarFadeOut,
    opacity: MutableFloatState,
    scope: PointerInputScope,
    touchTargetPx: Float,
    rtl: Boolean,
    isDragging: MutableState<Boolean>,
) {
    // The Initial pass sees the press before child content does, and requireUnconsumed = false
    // lets a press that is already consumed still start a drag.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)

    val isVisible = opacity.floatValue > 0f
    if (!isVisible || !ScrollBarHitTest.isInStrip(isVertical, scope, touchTargetPx, rtl, down.position)) {
        return
    }

    val thumbRange = sliderAdapter.thumbPixelRange
    val touchPos = if (isVertical) down.position.y else down.position.x
    // Track padding is removed before comparing against the thumb range. For example, a touch at
    // 50 px with 8 px padding gives 42, which is inside a thumb range of 30..60, and both ends of
    // the range count as hits.
    val adjustedTouchPos = touchPos - beforeTrackPaddingPx
    if (adjustedTouchPos < thumbRange.first || adjustedTouchPos > thumbRange.last) {
        return
    }

    isDragging.value = true
    opacity.floatValue = 1f
    fadeOut.cancel()

    // The down and every later change are consumed so that later passes see them as handled.
    down.consume()
    sliderAdapter.onDragStarted()

    // The dragging flag is cleared however the gesture ends, including cancellation.
    try {
        while (true) {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            val change = event.changes.find { it.id == down.id }

            // A null change means this pointer is no longer reported, and an unpressed change
            // means it lifted. Either one ends the drag.
            if (change == null || !change.pressed) {
                change?.consume()
                break
            }

            val positionChange = change.positionChange()
            if (positionChange != Offset.Zero) {
                sliderAdapter.onDragDelta(positionChange)
            }
            change.consume()
        }
    } finally {
        isDragging.value = false
    }
}
