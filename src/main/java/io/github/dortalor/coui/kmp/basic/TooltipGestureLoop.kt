/*
 * Runs the long-press tooltip handler for each gesture in turn, and launches its show requests in
 * a scope owned by this call.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope

internal suspend fun PointerInputScope.awaitTooltipGestures(state: TooltipState) {
    coroutineScope {
        awaitEachGesture {
            awaitTooltipGesture(this@coroutineScope, state)
        }
    }
}
