/*
 * Lays out a row of items of given widths separated by a gap and records each item's center. It
 * turns a position along that row into an interpolated width, a tapped item, a snap target after a
 * drag, or a damped position past either end. Build it through of(). All methods read centers[0],
 * so an empty row throws.
 */
package io.github.dortalor.coui.kmp.basic

internal class ModeBarGeometry(
    val widths: FloatArray,
    val centers: FloatArray
) {
    val last: Int
        get() = centers.lastIndex

    fun textWidthAt(center: Float): Float {
        if (center <= centers[0]) return widths[0]
        if (center >= centers[last]) return widths[last]

        for (index in 0 until last) {
            if (center < centers[index + 1]) {
                // Blends the widths of the two neighbouring centers linearly: centers 20 and 80
                // with widths 40 and 60 give 50 at center 50.
                val fraction = (center - centers[index]) / (centers[index + 1] - centers[index])
                return widths[index] + (widths[index + 1] - widths[index]) * fraction
            }
        }
        return widths[last]
    }

    /**
     * Each slot spans the item width plus hitPadding on both sides and is half-open. Overlapping
     * slots go to the lower index, and -1 means no hit.
     */
    fun hitTest(position: Float, hitPadding: Float): Int {
        for (index in centers.indices) {
            val halfWidth = widths[index] / 2f
            val left = centers[index] - halfWidth - hitPadding
            val right = centers[index] + halfWidth + hitPadding
            if (position in left..<right) return index
        }
        return -1
    }

    /**
     * Between two centers, velocity below -3 picks index + 1 only once the position is more than
     * 28 past item index's right edge. Velocity above 3 picks index only when the position is more
     * than 28 before the left edge of item index + 1. Otherwise currentIndex is kept.
     */
    fun dragTarget(position: Float, velocity: Float, currentIndex: Int): Int {
        if (position < centers[0]) return 0
        if (position > centers[last]) return last

        for (index in 0 until last) {
            if (position !in centers[index]..<centers[index + 1]) continue

            val rightEdge = centers[index] + widths[index] / 2f + 28f
            val leftEdge = centers[index + 1] - widths[index + 1] / 2f - 28f
            return when {
                velocity < -3f && position > rightEdge -> index + 1
                velocity > 3f && position < leftEdge -> index
                else -> currentIndex
            }
        }
        return currentIndex
    }

    /**
     * Past an end, the offset is drag * (1 - 1 / (overdrag / drag + 1)), which nears drag but
     * never reaches it: drag 100 and overdrag 100 land 50 beyond the end. A drag of 0 or less
     * clamps instead.
     */
    fun rubberBand(position: Float, drag: Float): Float {
        if (drag <= 0f) return position.coerceIn(centers[0], centers[last])
        return when {
            position < centers[0] -> {
                val overdrag = centers[0] - position
                centers[0] - (drag * (1f - 1f / ((overdrag / drag) + 1f)))
            }
            position > centers[last] -> {
                val overdrag = position - centers[last]
                centers[last] + (drag * (1f - 1f / ((overdrag / drag) + 1f)))
            }
            else -> position
        }
    }

    companion object {
        /**
         * Widths 40 and 60 with gap 10 give centers 20 and 80.
         */
        fun of(widths: List<Float>, gap: Float): ModeBarGeometry {
            val widthArray = widths.toFloatArray()
            val centers = FloatArray(widthArray.size)
            var cursor = 0f
            for (index in widthArray.indices) {
                centers[index] = cursor + widthArray[index] / 2f
                cursor += widthArray[index] + gap
            }
            return ModeBarGeometry(widthArray, centers)
        }
    }
}
