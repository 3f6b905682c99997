package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Represents one swipe-to-reveal action.
 */
data class SwipeAction(
    val label: String? = null,
    val icon: ImageVector? = null,
    val color: Color = Color.Unspecified,
    val contentDescription: String? = label
)
