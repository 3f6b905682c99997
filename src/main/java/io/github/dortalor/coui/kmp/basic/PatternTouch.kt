/*
 * Turns pointer positions into selected cells of a lock pattern, stores them in the shared
 * LockPatternState and launches per-dot animations on the given scope. A gesture begins with down,
 * which cancels pending jobs and resets the state. It continues with move, which also replays the
 * event's historical positions so fast swipes still register every crossed cell. state.progress
 * keeps the last finger position, which is the start of the next line sweep.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 图形解锁触摸交互：把触摸点映射到矩阵上的点，命中后加入路径并播放激活动画。
 * 两个已选点之间跳过的点会被自动补上。
 */
internal class PatternTouch(
    val state: LockPatternState,
    val grid: PatternGrid,
    val scope: CoroutineScope,
    val stealth: Boolean,
    val onHit: () -> Unit,
    val onStart: () -> Unit,
    val onAdded: (List<LockPatternCell>) -> Unit,
) {
    /**
     * Cancelling the wrong and fingerprint jobs and clearing pendingClear keeps a delayed clear
     * from wiping out the new gesture.
     */
    fun down(offset: Offset) {
        state.wrongJob?.cancel()
        state.fingerprintJob?.cancel()
        state.pendingClear = false
        state.pathAlpha = 1f
        state.reset()
        for (d in state.dots) {
            d.hideDot = false
            d.innerOverride = -1f
        }
        val hit = detectAndAddHit(offset)
        if (hit != null) {
            state.inProgress = true
            onStart()
        } else if (state.inProgress) {
            state.inProgress = false
        }
        state.progress = offset
    }

    fun move(change: PointerInputChange) {
        val hist = change.historical.map { it.position }
        val points = hist + change.position
        for (p in points) {
            val hit = detectAndAddHit(p)
            // Fires onStart only for the gesture's first cell, which happens when down missed and
            // this is the first hit.
            if (hit != null && state.cells.size == 1) {
                state.inProgress = true
                onStart()
            }
        }
        // Set after the loop, so every cell hit during this event sweeps its line from the
        // previous event's position.
        state.progress = change.position
    }

    private fun detectAndAddHit(offset: Offset): LockPatternCell? {
        val row = grid.rowHit(offset.y)
        if (row < 0) return null
        val column = grid.columnHit(offset.x)
        if (column < 0) return null
        // An already-selected cell returns null, so passing over a cell again never adds it twice.
        if (state.selected[row][column]) return null
        val hit = LockPatternCell(row, column)
        val prev = state.cells.lastOrNull()
        if (prev != null) {
            val dr = hit.row - prev.row
            val dc = hit.column - prev.column
            var medRow = prev.row
            var medColumn = prev.column
            // 跨两行/两列（非日字形跳跃）时取中间点。
            if (abs(dr) == 2 && abs(dc) != 1) medRow = prev.row + if (dr > 0) 1 else -1
            if (abs(dc) == 2 && abs(dr) != 1) medColumn = prev.column + if (dc > 0) 1 else -1
            // For prev (0,0) and hit (0,2) the middle is (0,1). Without a jump the middle stays at
            // prev, which is already selected, so nothing is added.
            if (!state.selected[medRow][medColumn]) addCell(LockPatternCell(medRow, medColumn))
        }
        addCell(hit)
        onHit()
        return hit
    }

    private fun addCell(cell: LockPatternCell) {
        state.selected[cell.row][cell.column] = true
        state.cells += cell
        state.selectionVersion++
        if (stealth) {
            // 隐身模式：不播放激活动画，内点不显示。
            state.dot(cell).innerOverride = 0f
        } else {
            startCellActivated(cell)
        }
        // Called once per added cell, so a hit with a filled-in middle cell reports the pattern
        // twice.
        onAdded(state.pattern)
    }

    /** 连接处点的出现动画和导线的划过动画。 */
    private fun startCellActivated(cell: LockPatternCell) {
        val dot = state.dot(cell)
        scope.launch {
            dot.outerScale.snapTo(1f)
            dot.outerScale.animateTo(7f, tween(460, easing = CouiInEase))
        }
        scope.launch {
            dot.outerProgress.snapTo(0f)
            dot.outerProgress.animateTo(1f, tween(460, easing = CouiInEase))
        }
        // 内点渐显。
        scope.launch {
            dot.innerOverride = -1f
            dot.innerAlpha.snapTo(0f)
            dot.innerAlpha.animateTo(1f, tween(230, easing = CouiEase))
        }
        val from = state.progress
        val to = Offset(grid.centerX(cell.column), grid.centerY(cell.row))

        // Cancelling the previous sweep stops its final snap to Unspecified from cutting off the
        // new one.
        dot.lineJob?.cancel()
        dot.lineJob = scope.launch {
            if (from.isSpecified) {
                dot.lineEnd.snapTo(from)
                dot.lineEnd.animateTo(to, tween(100, easing = FastOutSlowInEasing))
            }
            // Clears the line end after the 100 ms sweep, or at once when no start position is
            // known.
            dot.lineEnd.snapTo(Offset.Unspecified)
        }
    }
}
