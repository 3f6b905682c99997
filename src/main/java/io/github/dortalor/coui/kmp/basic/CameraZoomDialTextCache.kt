/*
 * Memoizes TextMeasurer layouts per string, kept separately for label and value styles, so
 * redrawing the same text skips measuring. Entries are never evicted.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

internal class CameraZoomDialTextCache(
    private val measurer: TextMeasurer,
    private val labelStyle: TextStyle,
    private val valueStyle: TextStyle,
) {
    private val labels = HashMap<String, TextLayoutResult>()
    private val values = HashMap<String, TextLayoutResult>()

    fun label(text: String): TextLayoutResult = labels.getOrPut(text) { measurer.measure(text, labelStyle) }
    fun value(text: String): TextLayoutResult = values.getOrPut(text) { measurer.measure(text, valueStyle) }
}
