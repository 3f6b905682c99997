package io.github.dortalor.coui.kmp.preference.internal

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Calls [onTouchDown] when a finger first touches the element, while [enabled]. The down event is
 * only observed, never consumed, so clicks below still see it.
 */
internal fun Modifier.onTouchDown(enabled: Boolean, onTouchDown: () -> Unit): Modifier =
    if (enabled) {
        this.pointerInput(onTouchDown) {
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                onTouchDown()
            }
        }
    } else {
        this
    }
