/*
 * Handles one gesture on the tab strip, reading events in the Initial pass: the first down, even
 * if already consumed, reports a touch, and once every pointer lifts, a release without drag is
 * sent unless the strip is dragging.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.tabRowTapGestureHandler(
    strip: TabStripScroller
): suspend AwaitPointerEventScope.() -> Unit = {
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    strip.touchDown()
    // Wait until every pointer is lifted.
    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)
    } while (event.changes.any { it.pressed })
    if (!strip.dragging) {
        strip.releaseWithoutDrag(this@tabRowTapGestureHandler)
    }
}
