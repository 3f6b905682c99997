/*
 * Groups the statement, link and checkbox-text colors of a security dialog.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.graphics.Color

data class SecurityDialogColors(
    val statementColor: Color,
    val linkColor: Color,
    val checkboxTextColor: Color
)
