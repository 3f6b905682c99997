/*
 * Tracks one pointer press on a segmented control from down to release or cancel. The down marks
 * the touched segment pressed, and starts a drag when it lands on the selected segment or inside
 * the indicator. Each later event for that pointer either ends the touch, selects a new segment
 * while dragging, or releases the pressed look as the pointer leaves a segment. When spot is set,
 * the spotlight glows at the down point, follows moves and is extinguished at the end.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.positionChangedIgnoreConsumed

import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.awaitSegmentButtonGesture(
    state: SegmentButtonState,
    scope: CoroutineScope,
    spot: Boolean,
    haptic: (CouiHapticEffect) -> Unit,
    spotlight: SpotLightState,
    currentOnSelectedIndexChange: State<(Int) -> Unit>,
    currentHapticEnabled: State<Boolean>
) {
    // requireUnconsumed = false keeps the press tracked even if another handler already consumed
    // the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    state.beginGesture(scope)
    if (spot) scope.launch { spotlight.glow(down.position) }
    // The previous touch is kept so later moves can detect when the pointer crosses into another
    // segment.
    state.lastTouch = state.touch
    state.touch = state.indexAt(down.position.x)
    state.press(state.touch, true)
    if (!state.dragging) {
        // Pressing any other segment is treated as a tap, not a drag.
        val grab = state.selected == state.touch || state.isInIndicator(down.position)
        state.dragging = grab
        if (grab) {
            // These anchors are the reference points for the drag that follows.
            state.lastX = down.position.x
            state.centerLastX = state.centerX
            state.pressIndicator(true, scope)
        }
    }
    // Mouse pointers get a much smaller slop than touch
    var touchSlop = viewConfiguration.touchSlop * if (down.type == PointerType.Mouse) 0.0069444445f else 1f
    // Once set, every following change is consumed so outer handlers stop seeing this drag.
    var claimed = false
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { p -> p.id == down.id }
        // The pointer dropped out of the event stream, so the touch is cancelled rather than
        // committed.
        if (change == null) {
            state.cancelTouch(scope)
            break
        }
        if (!change.pressed) {
            state.lastTouch = state.touch
            state.touch = state.indexAt(change.position.x)
            state.resetTouchEffect(scope)
            state.dragging = false
            val target = state.touch
            // A negative index from indexAt is ignored, and releasing on the selected segment
            // fires no callback.
            if (target != state.selected && target >= 0) {
                state.select(target, scope)
                currentOnSelectedIndexChange.value(target)
            }
            break
        }
        // Only horizontal distance counts, and only while dragging; with a slop of 8, an 8 px move
        // claims the gesture.
        if (!claimed && state.dragging && abs(change.position.x - down.position.x) >= touchSlop) claimed = true
        if (claimed) {
            change.consume()
        } else {
            // Before claiming, the same event is checked in the Final pass; a move consumed by
            // another handler abandons the touch.
            val fin = awaitPointerEvent(PointerEventPass.Final)
            val finalChange = fin.changes.firstOrNull { p -> p.id == down.id }
            if (finalChange != null && finalChange.isConsumed && finalChange.positionChangedIgnoreConsumed()) {
                state.cancelTouch(scope)
                break
            }
        }
        if (change.positionChangedIgnoreConsumed()) {
            if (spot) scope.launch { spotlight.follow(change.position) }
            state.lastTouch = state.touch
            state.touch = state.indexAt(change.position.x)
            // Crossing into another segment selects it at once; staying on the selected one
            // stretches the indicator, unless a position animation is running.
            if (state.dragging) {
                val target = state.touch
                if (target != state.selected && target >= 0) {
                    state.select(target, scope)
                    currentOnSelectedIndexChange.value(target)
                    if (currentHapticEnabled.value) haptic(CouiHapticEffect.Switch)
                    state.press(state.lastSelected, false)
                    state.press(state.selected, true)
                } else if (!state.posRunning) {
                    state.rubber(change.position.x, scope)
                }
            } else if (state.touch != state.lastTouch) {
                // A negative lastTouch falls back to lastSelected for the segment to release.
                state.press(if (state.lastTouch < 0) state.lastSelected else state.lastTouch, false)
            }
        }
    }
    // This runs after every loop exit, so no segment stays pressed.
    state.pressed.clear()
    if (spot) scope.launch { spotlight.extinguish() }
}
