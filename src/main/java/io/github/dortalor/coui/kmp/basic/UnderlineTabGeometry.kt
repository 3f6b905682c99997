package io.github.dortalor.coui.kmp.basic

import kotlin.math.floor

/**
 * Measured geometry of an underline tab-row: the content layout (where each
 * tab label starts and how wide it is) plus each tab's indicator span, in
 * content coordinates.
 *
 * It is scroll-independent, so the indicator lines up with the labels no
 * matter how far the row has been scrolled.
 *
 * @param padding the horizontal padding applied around the row (in pixels).
 * @param slotLefts content-coordinate left edge of each label slot.
 * @param slotWidths label width of each slot.
 * @param tabs per-tab slot description.
 * @param indicatorLefts left edge of the indicator when focused on each tab.
 * @param indicatorRights right edge of the indicator when focused on each tab.
 * @param viewportWidth width of the visible viewport.
 */
internal class UnderlineTabGeometry(
    val padding: Int,
    val slotLefts: List<Int>,
    val slotWidths: List<Int>,
    val tabs: List<TabSlot>,
    private val indicatorLefts: List<Int>,
    private val indicatorRights: List<Int>,
    val viewportWidth: Int,
) {
    /** Total width of the tab strip, left edge to the rightmost content edge. */
    val contentWidth: Int =
        if (slotWidths.isEmpty()) 0 else slotLefts.last() + slotWidths.last()

    /** Maximum scroll distance (0 when the content fits in the viewport). */
    val scrollRange: Int = maxOf(0, contentWidth - viewportWidth)

    val scrollable: Boolean = contentWidth > viewportWidth
    val isEmpty: Boolean get() = slotWidths.isEmpty()
    val lastIndex: Int get() = slotWidths.lastIndex

    /** Left edge of the indicator when focused on [index] (clamped). */
    fun indicatorLeft(index: Int): Float =
        if (isEmpty) 0f else indicatorLefts[index.coerceIn(0, lastIndex)].toFloat()

    /** Right edge of the indicator when focused on [index] (clamped). */
    fun indicatorRight(index: Int): Float =
        if (isEmpty) 0f else indicatorRights[index.coerceIn(0, lastIndex)].toFloat()

    /**
     * Target scroll position that keeps a fractional [position] near the
     * viewport center, interpolating between the current and the next slot's
     * centers, clamped to the scroll range.
     */
    fun scrollTargetFor(position: Float): Float {
        if (isEmpty) return 0f
        val fromIndex = floor(position).toInt().coerceIn(0, lastIndex)
        // Clamped so positions below 0 or beyond the last tab cannot overshoot.
        val offset = (position - fromIndex).coerceIn(0f, 1f)
        // The last tab has no successor, so past it only half its own width is interpolated.
        val nextWidth = if (fromIndex < lastIndex) slotWidths[fromIndex + 1] else 0
        // Slot centre minus half the viewport, plus up to half of this and the next slot's widths.
        // E.g. left 400, width 80, next 60, viewport 300, offset 0.5: 40 − 150 + 400 + 35 = 325.
        val target = (slotWidths[fromIndex] / 2) -
            (viewportWidth / 2) +
            slotLefts[fromIndex] +
            (((slotWidths[fromIndex] + nextWidth) * 0.5f) * offset).toInt()
        return target.coerceIn(0, scrollRange).toFloat()
    }

    /**
     * Index of the tab whose slot contains the content-coordinate [offset]
     * (`slotLefts` is ascending). Used for tap hit-testing.
     */
    fun itemAt(offset: Int): Int {
        if (isEmpty) return -1
        // Takes the rightmost slot starting at or before offset; offsets past the final slot's
        // right edge still hit the last tab.
        for (index in slotLefts.indices.reversed()) {
            if (slotLefts[index] <= offset) return index
        }
        // Offsets left of the first slot map to tab 0.
        return 0
    }
}
