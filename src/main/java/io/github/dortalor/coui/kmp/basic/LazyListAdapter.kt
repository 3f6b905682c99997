/*
 * Estimates a lazy layout's scroll position and content size for a scroll bar from the lines
 * currently laid out. The base class turns a per-line average into scrollOffset, contentSize and
 * scrollTo. The list and grid subclasses supply the first visible line, the line count, padding,
 * average size and spacing from their layout info. The average changes as other lines come into
 * view, so every result is an estimate that can shift while scrolling.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlin.math.abs

/**
 * [ScrollBarAdapter] for lazy layouts, whose content size is estimated from the average size of
 * the visible lines (items of a list, rows or columns of a grid).
 */
internal abstract class LazyLineAdapter : ScrollBarAdapter {
    /** Index and main-axis offset of the first visible line, or null when nothing is shown. */
    protected abstract fun firstVisibleLine(): Pair<Int, Int>?
    protected abstract fun totalLineCount(): Int
    /**
     * Padding before plus padding after the content on the main axis, in pixels.
     */
    protected abstract fun contentPadding(): Int
    protected abstract fun averageVisibleLineSize(): Double
    protected abstract val lineSpacing: Int
    protected abstract suspend fun snapToLine(lineIndex: Int, scrollOffset: Int)
    protected abstract suspend fun scrollBy(value: Float)

    /**
     * Line pitch: one average line plus the gap to the next.
     */
    private val averageVisibleLineSizeWithSpacing get() = averageVisibleLineSize() + lineSpacing

    /**
     * Counts the lines before the first visible one at the average pitch, then adds how far that
     * line has moved past the start. For example, index 10, pitch 110 and offset -30 give 1130.
     * With nothing shown the offset is 0.
     */
    override val scrollOffset: Double
        get() {
            val (index, offset) = firstVisibleLine() ?: return 0.0
            return index * averageVisibleLineSizeWithSpacing - offset
        }

    /**
     * n lines at the average size, plus n - 1 gaps, plus both paddings. With no lines the gap term
     * is clamped to 0 and only the padding remains.
     */
    override val contentSize: Double
        get() {
            val totalLineCount = totalLineCount()
            return averageVisibleLineSize() * totalLineCount +
                lineSpacing * (totalLineCount - 1).coerceAtLeast(0) +
                contentPadding()
        }

    override suspend fun scrollTo(scrollOffset: Double) {
        val distance = scrollOffset - this.scrollOffset
        // Near targets scroll smoothly; far ones jump to the estimated line.
        if (abs(distance) <= viewportSize) {
            scrollBy(distance.toFloat())
        } else {
            val coerced = scrollOffset.coerceIn(0.0, maxScrollOffset)
            val lineSize = averageVisibleLineSizeWithSpacing
            // The index is clamped to the last line, so an estimate past the end still lands on a
            // real line. A pitch of 0 makes the division infinite or NaN, which toInt turns into
            // Int.MAX_VALUE or 0 before the clamp.
            val index = (coerced / lineSize).toInt().coerceIn(0, (totalLineCount() - 1).coerceAtLeast(0))
            snapToLine(index, (coerced - index * lineSize).toInt())
        }
    }
}

/** [ScrollBarAdapter] backed by a [LazyListState]. */
internal class LazyListAdapter(private val scrollState: LazyListState) : LazyLineAdapter() {
    override val viewportSize: Double
        get() = with(scrollState.layoutInfo) {
            if (orientation == Orientation.Vertical) viewportSize.height else viewportSize.width
        }.toDouble()

    override fun firstVisibleLine(): Pair<Int, Int>? =
        scrollState.layoutInfo.visibleItemsInfo.firstOrNull()?.let { it.index to it.offset }

    override fun totalLineCount() = scrollState.layoutInfo.totalItemsCount

    override fun contentPadding() = with(scrollState.layoutInfo) { beforeContentPadding + afterContentPadding }

    /**
     * Takes the visible span minus the gaps between items and divides it by the item count. For
     * example, first offset -20, last offset 400, last size 80, 5 items and spacing 10 give (400 +
     * 80 + 20 - 40) / 5 = 92.
     */
    override fun averageVisibleLineSize(): Double {
        val items = scrollState.layoutInfo.visibleItemsInfo
        if (items.isEmpty()) return 0.0
        val first = items.first()
        val last = items.last()
        return (last.offset + last.size - first.offset - (items.size - 1) * lineSpacing).toDouble() / items.size
    }

    override val lineSpacing get() = scrollState.layoutInfo.mainAxisItemSpacing

    /**
     * In a list each item is one line, so the index is passed on unchanged.
     */
    override suspend fun snapToLine(lineIndex: Int, scrollOffset: Int) {
        scrollState.scrollToItem(lineIndex, scrollOffset)
    }

    override suspend fun scrollBy(value: Float) {
        scrollState.scrollBy(value)
    }
}
