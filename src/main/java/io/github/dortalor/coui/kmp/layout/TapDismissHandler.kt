/*
 * Two pointer-input handlers turn taps found by detectTapGestures into dismissal. The outside
 * handler calls requestDismiss only when outsideDismissible was set at construction.
 * TapDismissHandler reads both of its states at tap time, so taps always act on the current
 * expanded item and the latest callback.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import io.github.dortalor.coui.kmp.basic.DropdownItem

private class OutsideTapDismissHandler(
    private val outsideDismissible: Boolean,
    private val requestDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // outsideDismissible is fixed when the handler is built, so when it is false every tap is
        // ignored for the handler's lifetime.
        detectTapGestures(
            onTap = {
                if (outsideDismissible) {
                    requestDismiss()
                }
            },
        )
    }
}

/**
 * Pointer-input handler that, on tap, collapses the expanded item if there is
 * one, or otherwise invokes the current `onDismiss` callback.
 */
internal class TapDismissHandler(
    private val expandedItemDelegate: MutableState<DropdownItem?>,
    private val currentOnDismissDelegate: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                val expandedItem = expandedItemDelegate.value
                if (expandedItem != null) {
                    // Clearing the item uses up this tap; dismissal needs a later tap made while
                    // nothing is expanded.
                    expandedItemDelegate.value = null
                } else {
                    // Reading the delegate inside onTap picks up whatever onDismiss is current, so
                    // swapping the callback needs no new handler.
                    val onDismiss by currentOnDismissDelegate
                    onDismiss()
                }
            },
        )
    }
}
