/*
 * Text layout callback that hands each summary TextLayoutResult to the shared
 * BasicComponentTextLines.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.text.TextLayoutResult

private class BasicComponentSummaryLayout(
    private val textLines: BasicComponentTextLines,
) : (TextLayoutResult) -> Unit {
    override fun invoke(layout: TextLayoutResult) {
        textLines.onSummaryLayout(layout)
    }
}
