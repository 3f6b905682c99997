package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Takes taps on the panel with an empty handler.
private object TopMenuPanelTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Consuming each tap keeps handlers below that check consumption from seeing it, while no
        // action runs.
        detectTapGestures(onTap = {})
    }
}
