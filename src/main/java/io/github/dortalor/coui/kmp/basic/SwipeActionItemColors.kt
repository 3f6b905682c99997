package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * Represents the container and content color used in each swipeAction item in any state.
 *
 * @param containerColor - Default background color of the swipeAction
 * @param contentColor - Default text color of the swipeAction
 */
data class SwipeActionItemColors internal constructor(
    val containerColor: Color,
    val contentColor: Color
)
