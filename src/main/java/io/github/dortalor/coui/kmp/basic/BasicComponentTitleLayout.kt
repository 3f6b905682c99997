package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.text.TextLayoutResult

/** Layout callback forwarding title text layouts to [BasicComponentTextLines]. */
private class BasicComponentTitleLayout(
    private val textLines: BasicComponentTextLines,
) : (TextLayoutResult) -> Unit {
    /**
     * Forwards only to the title slot; summary layouts go through BasicComponentSummaryLayout.
     */
    override fun invoke(layout: TextLayoutResult) {
        textLines.onTitleLayout(layout)
    }
}
