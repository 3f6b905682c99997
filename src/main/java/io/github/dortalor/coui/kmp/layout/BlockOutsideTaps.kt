/*
 * Intercepts a press during the Initial pass and, when it lands outside the panel bounds, consumes
 * it and every later event of that gesture before other handlers see them.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Swallows a press outside the panel and every following event until all pointers are up.
private suspend fun AwaitPointerEventScope.blockOutsideTaps(
    panelBounds: () -> Rect,
    origin: OriginHolder,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val bounds = panelBounds()
    // The down position is shifted by origin.value before the test, and an empty bounds rect
    // blocks nothing.
    if (!bounds.isEmpty && !bounds.contains(down.position + origin.value)) {
        down.consume()
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { it.consume() }
        } while (event.changes.any { it.pressed })
    }
}
