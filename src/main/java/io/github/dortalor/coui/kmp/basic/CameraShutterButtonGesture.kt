/*
 * Handles one press on the shutter button. A first touch inside the inset border is consumed and
 * marks the button pressed. A tap then runs the click callback, or, when a long-click callback
 * exists, holding past the long-press timeout runs that instead. The finally block clears pressed
 * however the gesture ends.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref

private suspend fun AwaitPointerEventScope.handleShutterGesture(
    inset: Float,
    pressed: MutableState<Boolean>,
    currentOnLongClick: State<(() -> Unit)?>,
    currentOnClick: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    val pos = down.position
    // Touches within inset of any edge are ignored and not consumed; with inset 8 on a 100-wide
    // area, x is accepted only from 8 to 92.
    if (
        pos.x < inset ||
        pos.y < inset ||
        pos.x > size.width - inset ||
        pos.y > size.height - inset
    ) {
        return
    }

    down.consume()
    pressed.value = true
    try {
        val onLongClick = currentOnLongClick.value
        if (onLongClick == null) {
            val up = waitForUpOrCancellation()
            if (up != null) {
                up.consume()
                currentOnClick.value()
            }
            return
        }

        // Stays true only if the timeout cancels awaitTimedOutUp before it clears the flag. A
        // cancelled gesture gives false with a null up, so neither branch runs.
        val timedOut = Ref.BooleanRef().apply { element = true }
        val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            awaitTimedOutUp(timedOut)
        }
        when {
            timedOut.element -> {
                onLongClick()
                waitForUpOrCancellation()?.consume()
            }

            up != null -> {
                up.consume()
                currentOnClick.value()
            }
        }
    } finally {
        pressed.value = false
    }
}
