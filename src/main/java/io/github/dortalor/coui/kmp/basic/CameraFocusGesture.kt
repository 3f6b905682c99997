/*
 * Handles one pointer gesture over the camera focus indicator. After the first press it loops over
 * pointer events until that pointer lifts or leaves the event. Vertical drags adjust exposure
 * through the state and consume the change. A short, still release either toggles the lock, if the
 * press landed on the lock button, or focuses at the release point and reports it. A second finger
 * cancels both for the rest of the gesture.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.toSize
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.handleCameraFocusGesture(
    state: CameraFocusIndicatorState,
    showLockButton: Boolean,
    tapToFocus: Boolean,
    dragStart: Float,
    moveStep: Float,
    currentOnFocus: State<(Offset) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val layout = state.layout(size.toSize(), this)
    // The lock hit is decided once, from the press position and the layout at press time.
    val lockHit = showLockButton && state.isVisible && state.isExposureActive && layout?.lockButton?.contains(down.position) == true
    var last = down.position
    var dragging = false
    var moved = false
    while (true) {
        val event = awaitPointerEvent()
        // A second pressed pointer turns the gesture into a non-tap, non-drag one
        if (event.changes.count { it.pressed } > 1) moved = true
        // If the tracked pointer is missing from the event, the gesture ends with no action.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (change.pressed) {
            if (!moved && state.isVisible && size.height > 0) {
                val dy = last.y - change.position.y
                val dx = last.x - change.position.x
                if (!dragging && abs(dy) > dragStart) dragging = true
                // Only mostly vertical movement adjusts the exposure
                if (dragging && abs(dy) > abs(dx) * 0.58f && abs(dy) > moveStep) {
                    // For example, a 40 px upward move on an 800 px tall area adjusts by 0.05
                    // times DragSensitivity, because dy is positive when moving up.
                    state.adjustExposure(dy / size.height * CameraFocusIndicatorDefaults.DragSensitivity)
                    // The anchor moves only after an adjustment, so small moves add up until they
                    // pass moveStep.
                    last = change.position
                    change.consume()
                }
            }
        } else {
            val travel = (change.position - down.position).getDistance()
            if (!dragging && !moved && travel <= viewConfiguration.touchSlop) {
                when {
                    lockHit -> state.lock(!state.isLocked)
                    tapToFocus -> {
                        state.focusAt(change.position)
                        currentOnFocus.value(change.position)
                    }
                }
            }
            return
        }
    }
}
