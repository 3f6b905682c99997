package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Defines the data for a single item in a tab row.
 *
 * @param text The text to display on the tab.
 * @param icon An optional icon to display on the tab.
 * @param badge An optional number to display in a badge on the tab.
 * @param enabled Whether the tab is enabled.
 */
data class TabRowItem(
    val text: String,
    val icon: ImageVector? = null,
    val badge: Int? = null,
    val enabled: Boolean = true
)
