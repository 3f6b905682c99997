/*
 * Turns a press-and-drag on a palette grid into cell selections. selectPaletteCells waits for a
 * press and reports its cell. It then reports the cell under the same pointer on each later event
 * until that pointer is released. pointToCell scales each position to a clamped (row, column)
 * pair.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

suspend fun AwaitPointerEventScope.selectPaletteCells(
    rows: Int,
    totalColumns: Int,
    isRtl: Boolean,
    onSelectState: State<(Int, Int) -> Unit>,
    sizePx: MutableState<IntSize>
) {
    val down = awaitFirstDown()
    // Nothing is reported until the canvas has a measured size, since positions cannot be scaled
    // against zero.
    if (sizePx.value.width == 0 || sizePx.value.height == 0) return

    val (r0, c0) = pointToCell(down.position, sizePx.value, rows, totalColumns, isRtl)
    onSelectState.value(r0, c0)

    val pointerId = down.id
    while (true) {
        val event = awaitPointerEvent()
        // If the original pointer is absent, this falls back to the first change. The loop ends
        // when an event carries no changes.
        val change = event.changes.firstOrNull { it.id == pointerId } ?: event.changes.firstOrNull() ?: break
        if (!change.pressed) break

        val (r, c) = pointToCell(change.position, sizePx.value, rows, totalColumns, isRtl)
        onSelectState.value(r, c)
        // Marks the move consumed so handlers that check consumption ignore it.
        change.consume()
    }
}

/**
 * Maps a point on the canvas to its (row, column) cell, clamped into the grid; under RTL column 0
 * is on the right.
 */
private fun pointToCell(position: Offset, size: IntSize, rows: Int, totalColumns: Int, isRtl: Boolean): Pair<Int, Int> {
    // With height 300 and 3 rows, y = 250 gives 2.5, which becomes row 2. A point past the bottom
    // edge is clamped to row rows - 1.
    val row = (position.y / size.height * rows).toInt().coerceIn(0, rows - 1)
    val column = (position.x / size.width * totalColumns).toInt().coerceIn(0, totalColumns - 1)
    return row to if (isRtl) totalColumns - 1 - column else column
}
