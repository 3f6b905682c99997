/*
 * Maps a touch height to the nearest preceding key that has content, and maps a key back to the
 * height where its marker is drawn. IndexRows wraps the laid-out rows. select reads a parallel
 * hasValue array indexed by original key index, and displayY searches the rows for a key's string
 * in allKeys. In compressed layouts, dot rows split their span evenly among their hidden keys.
 */
package io.github.dortalor.coui.kmp.basic

import kotlin.math.ceil

/**
 * A selected entry: [rowIndex] is the drawn row it belongs to, [originalIndex] its index among the keys.
 */
internal data class IndexHit(val rowIndex: Int, val originalIndex: Int)

internal class IndexRows(
    val rows: List<IndexRow>,
    val compressed: Boolean,
    val fullHeight: Float
) {
    fun select(y: Float, hasValue: BooleanArray): IndexHit? {
        if (rows.isEmpty()) return null
        if (compressed) {
            var lastRealRow = -1
            var lastRealIndex = -1
            for ((rowIndex, row) in rows.withIndex()) {
                if (row.isDot) {
                    val count = row.hidden.size
                    val sectionHeight = (row.bottom - row.top) / count.coerceAtLeast(1)
                    // Example: with top 0, bottom 30 and three hidden keys, each section is 10
                    // high, so y 15 gives ceil(1.5) - 1 = 1, the second key.
                    val dotIndex = ceil((y - row.top) / sectionHeight).toInt() - 1
                    val safeDotIndex = dotIndex.coerceAtMost(count - 1).coerceAtLeast(0)
                    for (i in 0 until count) {
                        val origIdx = row.hidden[i]
                        if (hasValue[origIdx]) {
                            lastRealRow = rowIndex
                            lastRealIndex = origIdx
                        }
                        // Scanning stops at the touched section once some key with content has
                        // been seen; otherwise it continues past that section to find one.
                        if (i >= safeDotIndex && lastRealRow != -1) break
                    }
                } else {
                    if (hasValue[row.originalIndex]) {
                        lastRealRow = rowIndex
                        lastRealIndex = row.originalIndex
                    }
                }
                // Falls back to the most recent key with content, which may come from an earlier
                // row.
                if (y <= row.bottom && lastRealRow != -1) {
                    return IndexHit(lastRealRow, lastRealIndex)
                }
                // y lies in the gap between this row and the next one
                if (rowIndex < rows.size - 1 && y > row.bottom && y < rows[rowIndex + 1].top) {
                    return null
                }
            }
            return null
        } else {
            // Touches above the second row snap to the first key when that key has content.
            if ((rows.size == 1 || rows[1].top > y) && hasValue[rows[0].originalIndex]) {
                return IndexHit(0, rows[0].originalIndex)
            }
            val lastIndex = rows.size - 1
            if (y > rows[lastIndex].top && hasValue[rows[lastIndex].originalIndex]) {
                return IndexHit(lastIndex, rows[lastIndex].originalIndex)
            }
            var searchLastRowIndex = -1
            for ((index, row) in rows.withIndex()) {
                if (hasValue[row.originalIndex]) searchLastRowIndex = index
                if (y <= row.bottom && searchLastRowIndex != -1) {
                    return IndexHit(searchLastRowIndex, rows[searchLastRowIndex].originalIndex)
                }
            }
            return null
        }
    }

    fun displayY(key: String, allKeys: List<String>): Float? {
        for (row in rows) {
            if (row.isDot) {
                val count = row.hidden.size
                val sectionHeight = (row.bottom - row.top) / count.coerceAtLeast(1)
                for (i in 0 until count) {
                    if (allKeys[row.hidden[i]] == key) {
                        // Places the key at the bottom edge of its section, clamped to the row
                        // bottom.
                        return (row.top + (i + 1) * sectionHeight).coerceAtMost(row.bottom)
                    }
                }
            } else {
                // Ordinary rows report their vertical center.
                if (allKeys[row.originalIndex] == key) return (row.top + row.bottom) / 2f
            }
        }
        return null
    }
}
