package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Reports each gesture on a slider track without consuming it: [onPress] at the first down,
 * [onMove] for every move of that pointer, and [onRelease] when it lifts, with the lift position
 * if the pointer never moved past the touch slop along [orientation] (a tap), else null.
 */
internal suspend fun PointerInputScope.detectSliderPress(
    orientation: Orientation,
    onPress: (position: Offset, uptimeMillis: Long) -> Unit,
    onMove: (position: Offset, uptimeMillis: Long) -> Unit,
    onRelease: (tap: Offset?) -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        onPress(down.position, down.uptimeMillis)
        var isTap = true
        var tap: Offset? = null
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                tap = if (isTap) change.position else null
                break
            }
            if (change.position != change.previousPosition) {
                val moved = change.position - down.position
                val distance = if (orientation == Orientation.Horizontal) moved.x else moved.y
                if (abs(distance) > viewConfiguration.touchSlop) isTap = false
                onMove(change.position, change.uptimeMillis)
            }
        }
        onRelease(tap)
    }
}

/**
 * The on-screen fraction, from 0 at the left to 1 at the right, of [x] on a horizontal track
 * [layoutWidthPx] wide whose thumb travel is inset at either end by the cap of a track [height]
 * px high.
 */
internal fun horizontalVisualFraction(x: Float, layoutWidthPx: Int, height: Int): Float {
    val inset = height * TrackCapInsetRatio
    val available = layoutWidthPx - 2f * inset
    return if (available <= 0f) 0f else ((x - inset) / available).coerceIn(0f, 1f)
}
