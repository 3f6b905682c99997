/*
 * Describes one list dialog row, with an optional summary and icon; Color.Unspecified means the
 * row sets no text color of its own.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ListDialogItem(
    val text: String,
    val summary: String? = null,
    val textColor: Color = Color.Unspecified,
    val icon: ImageVector? = null,
    val enabled: Boolean = true,
)
