package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.dp

/**
 * Default dimensions for the tab-with-search layout.
 */
object TabWithSearchLayoutDefaults {

    /**
     * The default inside margin for the `SearchBar`, with zero width.
     */
    val SearchBarInsideMargin = SearchBarDefaults.insideMargin.copy(width = 0.dp)

    /**
     * The default horizontal padding on the expanded size.
     */
    val ExpandedHorizontalPadding = 16.dp

    /**
     * The special padding applied to the list container.
     */
    val ListSpecialPadding = 24.dp

    /**
     * The default search bar padding on the compact size.
     */
    val SearchBarPaddingStartCompact = 16.dp
    val SearchBarPaddingEndCompact = 7.dp

    /**
     * The default search bar padding on the medium size.
     */
    val SearchBarPaddingStartMedium = 0.dp
    /**
     * Medium and expanded sizes put no start padding and all spacing at the end.
     */
    val SearchBarPaddingEndMedium = 15.dp

    /**
     * The default search bar padding on the expanded size.
     */
    val SearchBarPaddingStartExpanded = 0.dp
    /**
     * 31.dp equals the medium end padding plus ExpandedHorizontalPadding (15 + 16).
     */
    val SearchBarPaddingEndExpanded = 31.dp
}
