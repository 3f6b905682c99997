/*
 * Runs the mouse hover tracker in one pointer-event scope and gives it a coroutine scope for show
 * requests.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope

internal suspend fun PointerInputScope.awaitTooltipHover(state: TooltipState) {
    coroutineScope {
        awaitPointerEventScope {
            trackTooltipHover(this@coroutineScope, state)
        }
    }
}
