/*
 * Entry text with an optional click handler that defaults to null.
 */
package io.github.dortalor.coui.kmp.preference

public data class RecommendedItem(
    val text: String,
    val onClick: (() -> Unit)? = null
)
