package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Consumes each gesture inside the element so that handlers under it see its touches as consumed.
 * It consumes in the Main pass, which reaches it after its children, so their taps and drags still
 * start. A move that stays within the touch slop of the press is left unconsumed: a child's tap,
 * or a drag that has not yet passed its slop, cancels when it finds one consumed.
 */
internal fun Modifier.consumeTouchesAfterChildren(): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        val start = awaitFirstDown(requireUnconsumed = false).also { it.consume() }.position
        do {
            val event = awaitPointerEvent()
            event.changes.forEach { change ->
                // A press or a release is consumed at once, a move only once it is past the slop.
                if (change.pressed != change.previousPressed ||
                    (change.position - start).getDistance() > viewConfiguration.touchSlop
                ) {
                    change.consume()
                }
            }
        } while (event.changes.any { it.pressed })
    }
}
