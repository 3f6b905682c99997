/*
 * A grid position checked against a 3x3 board, with a 1-based number.
 */
package io.github.dortalor.coui.kmp.basic

data class LockPatternCell(
    val row: Int,
    val column: Int,
) {
    init {
        require(row in 0..2) { "row must be in range 0-2" }
        require(column in 0..2) { "column must be in range 0-2" }
    }

    /**
     * Counted row by row, so (1, 2) gives 1*3 + 2 + 1 = 6, and results run from 1 to 9.
     */
    val number: Int
        get() = row * 3 + column + 1
}
