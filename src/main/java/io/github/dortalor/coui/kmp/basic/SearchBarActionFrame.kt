/*
 * Holds one frame's scale, translation, alpha, text alpha and blur values.
 */
package io.github.dortalor.coui.kmp.basic

internal data class SearchBarActionFrame(
    val scale: Float,
    val translationPx: Float,
    val alpha: Float,
    val textAlpha: Float,
    val blurPx: Float,
)
