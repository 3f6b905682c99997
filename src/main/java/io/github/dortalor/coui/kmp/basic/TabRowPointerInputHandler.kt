/*
 * Creates a pointer input handler that runs the tap gesture handler for every gesture, handing it
 * the receiving coroutine scope.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.tabRowPointerInputHandler(
    strip: TabStripScroller
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture(this@tabRowPointerInputHandler.tabRowTapGestureHandler(strip))
}
