/*
 * Describes one button for a dialog's button bar.
 */
package io.github.dortalor.coui.kmp.layout

data class DialogButtonBarAction(
    val text: String,
    val enabled: Boolean = true,
    val recommended: Boolean = false,
    val onClick: () -> Unit,
)
