package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer change in the initial pass so nothing below receives it.
internal suspend fun PointerInputScope.floatingToolbarCapsuleAwaitHandler() {
    awaitPointerEventScope {
        // Runs until the pointer input coroutine is cancelled; it never exits on its own.
        while (true) {
            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
        }
    }
}
