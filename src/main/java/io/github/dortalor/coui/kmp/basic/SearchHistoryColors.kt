package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * Colors used by the search history components.
 */
data class SearchHistoryColors internal constructor(
    val titleColor: Color,
    val clearIconColor: Color,
    val clearPressColor: Color,
    val chipColor: Color,
    val chipContentColor: Color,
    val toggleButtonColor: Color,
    val toggleIconColor: Color,
)
