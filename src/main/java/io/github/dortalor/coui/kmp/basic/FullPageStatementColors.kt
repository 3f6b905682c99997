/*
 * Bundles the title, content and secondary-button colors of a full-page statement.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class FullPageStatementColors(
    val titleColor: Color,
    val contentColor: Color,
    val secondaryButtonColor: Color,
)
