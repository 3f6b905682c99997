/*
 * Pointer input handler that calls the dismiss callback for each tap on its element.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DismissTapHandler(
    private val requestDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps looping until the pointer input is cancelled, so one invocation
        // serves every tap.
        detectTapGestures(onTap = { requestDismiss() })
    }
}
