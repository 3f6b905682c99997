/*
 * Adapts a lazy grid's state to the line-based scroll-bar estimate, treating each row of a
 * vertical grid, or each column of a horizontal one, as a line. Every value is read from the
 * current layout info, so it reflects the last measured frame. Line positions map back to item
 * indices through the number of slots per line.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridState

/** [ScrollBarAdapter] backed by a [LazyGridState]; a line is a row (vertical) or column. */
internal class LazyGridAdapter(private val scrollState: LazyGridState) : LazyLineAdapter() {
    /**
     * Read again on each access, so an orientation change is followed without rebuilding the
     * adapter.
     */
    private val isVertical get() = scrollState.layoutInfo.orientation == Orientation.Vertical

    override val viewportSize: Double
        get() = with(scrollState.layoutInfo) {
            if (isVertical) viewportSize.height else viewportSize.width
        }.toDouble()

    private fun LazyGridItemInfo.line() = if (isVertical) row else column
    private fun LazyGridItemInfo.mainAxisSize() = if (isVertical) size.height else size.width
    private fun LazyGridItemInfo.mainAxisOffset() = if (isVertical) offset.y else offset.x

    // Items leaving the layout have no line (-1) and are skipped.
    private fun knownItems() = scrollState.layoutInfo.visibleItemsInfo.filter { it.line() != -1 }

    override fun firstVisibleLine(): Pair<Int, Int>? =
        knownItems().firstOrNull()?.let { it.line() to it.mainAxisOffset() }

    /**
     * Ceiling division of items by slots. For example, 25 items at 4 slots per line give 24 / 4 +
     * 1 = 7 lines, and an empty grid gives 0.
     */
    override fun totalLineCount(): Int {
        val itemCount = scrollState.layoutInfo.totalItemsCount
        return if (itemCount == 0) 0 else (itemCount - 1) / scrollState.slotsPerLine + 1
    }

    override fun contentPadding() = with(scrollState.layoutInfo) { beforeContentPadding + afterContentPadding }

    override fun averageVisibleLineSize(): Double {
        val items = knownItems()
        if (items.isEmpty()) return 0.0
        val first = items.first()
        val last = items.last()
        val lastLineSize = items.filter { it.line() == last.line() }.maxOf { it.mainAxisSize() }
        val lineCount = last.line() - first.line() + 1
        return (last.mainAxisOffset() + lastLineSize - first.mainAxisOffset() - (lineCount - 1) * lineSpacing)
            .toDouble() / lineCount
    }

    override val lineSpacing get() = scrollState.layoutInfo.mainAxisItemSpacing

    /**
     * A grid scrolls by item index, so the line is turned into the index of its first slot.
     */
    override suspend fun snapToLine(lineIndex: Int, scrollOffset: Int) {
        scrollState.scrollToItem(lineIndex * scrollState.slotsPerLine, scrollOffset)
    }

    override suspend fun scrollBy(value: Float) {
        scrollState.scrollBy(value)
    }
}
