/*
 * Caches the last title and summary layouts passed to the layout callbacks. From them it derives a
 * total line count and the midpoint between the first line's top and the second line's bottom.
 * None of this is Compose state.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.text.TextLayoutResult

// 记录标题与说明文本的布局结果，用于计算首两行的“头尖-底尖”跨度。
internal class BasicComponentTextLines {
    var title: TextLayoutResult? = null
    var summary: TextLayoutResult? = null

    fun onTitleLayout(result: TextLayoutResult) { title = result }
    fun onSummaryLayout(result: TextLayoutResult) { summary = result }

    /** 测量出的总行数；未测得返回 0 */
    fun getLineCount(): Int = (title?.lineCount ?: 0) + (summary?.lineCount ?: 0)

    /**
     * 首两行文本区的“头尖-底尖”中心（标题多行时取标题前两行，标题单行且有说明文本时取标题加说明首行）。
     * 未测得返回 0。
     */
    fun firstTwoLinesCenter(): Float {
        val title = title
        val summary = summary
        val firstTop: Float
        val secondBottom: Float
        when {
            title != null -> {
                firstTop = title.getLineTop(0)
                secondBottom = when {
                    title.lineCount >= 2 -> title.getLineBottom(1)
                    // The summary's line bottom is offset by the title's height, placing the
                    // summary directly below the title. For example, a title height of 20 plus a
                    // summary line bottom of 18 gives 38.
                    summary != null -> title.size.height + summary.getLineBottom(0)
                    else -> title.getLineBottom(0)
                }
            }
            summary != null -> {
                firstTop = summary.getLineTop(0)
                secondBottom = summary.getLineBottom((summary.lineCount - 1).coerceAtMost(1))
            }
            else -> return 0f
        }
        return (firstTop + secondBottom) / 2f
    }
}
