package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.mainAreaDismissGesture(
    pointerInput: PointerInputScope,
    active: () -> Boolean,
    geometryHolder: CascadeGeometryHolder,
    entered: () -> Boolean,
    onCollapse: () -> Unit,
    touchSlop: Float,
) = pointerInput.awaitPointerEventScope {
    var pending: Job? = null
    // Schedules a delayed collapse once; it only fires if the popup is still entered after 500 ms.
    fun post() {
        if (pending == null) {
            pending = launch {
                delay(500)
                if (entered()) onCollapse()
            }
        }
    }

    while (true) {
        // Initial pass and requireUnconsumed = false let this see every down before children
        // consume it.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        if (!active()) {
            // Wait until every pointer is released before looking for the next down.
            var pressed = true
            while (pressed) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                pressed = event.changes.any { it.pressed }
            }
            continue
        }

        val holder = geometryHolder
        var originInMain = holder.isInMainOnly(down.position.x, down.position.y)
        var outsideLatched = originInMain && entered()
        var outsideOrigin = down.position

        loop@ while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id } ?: break@loop
            val position = change.position
            if (!change.pressed) {
                pending?.cancel()
                pending = null
                // A tap that began and ended in the main area collapses at once instead of
                // waiting.
                if (originInMain && active() && holder.isInMain(position.x, position.y)) {
                    onCollapse()
                }
                break@loop
            }

            // Once the pointer leaves the main area, a release no longer collapses, even if it
            // comes back.
            if (originInMain && !holder.isInMain(position.x, position.y)) {
                originInMain = false
            }
            if (!entered()) continue@loop

            val insideMainOnly = holder.isInMainOnly(position.x, position.y)
            if (outsideLatched) {
                if (!insideMainOnly) {
                    pending?.cancel()
                    pending = null
                    outsideLatched = false
                } else if ((position - outsideOrigin).getDistance() > touchSlop) {
                    post()
                }
            } else if (insideMainOnly) {
                outsideLatched = true
                outsideOrigin = position
                post()
            }
        }

        // Any collapse still pending is dropped when the tracked pointer ends or vanishes.
        pending?.cancel()
        pending = null
    }
}
