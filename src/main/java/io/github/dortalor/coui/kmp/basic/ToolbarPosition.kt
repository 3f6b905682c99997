/*
 * Wraps an Int as a toolbar position, and the companion names eight positions with the codes 0 to
 * 7.
 */
package io.github.dortalor.coui.kmp.basic

@JvmInline
value class ToolbarPosition(
    private val value: Int
) {
    /**
     * Matching against the constants compares the wrapped Int, so any code other than 0 to 6, such
     * as 7 or 9, prints as BottomCenter.
     */
    override fun toString(): String = when (this) {
        TopStart -> "ToolbarPosition.TopStart"
        CenterStart -> "ToolbarPosition.CenterStart"
        BottomStart -> "ToolbarPosition.BottomStart"
        TopEnd -> "ToolbarPosition.TopEnd"
        CenterEnd -> "ToolbarPosition.CenterEnd"
        BottomEnd -> "ToolbarPosition.BottomEnd"
        TopCenter -> "ToolbarPosition.TopCenter"
        else -> "ToolbarPosition.BottomCenter"
    }

    companion object {
        val TopStart = ToolbarPosition(0)

        val CenterStart = ToolbarPosition(1)

        val BottomStart = ToolbarPosition(2)

        val TopEnd = ToolbarPosition(3)

        val CenterEnd = ToolbarPosition(4)

        val BottomEnd = ToolbarPosition(5)

        val TopCenter = ToolbarPosition(6)

        val BottomCenter = ToolbarPosition(7)
    }
}
