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
    val expandedHorizontalPadding = 16.dp

    /**
     * The special padding applied to the list container.
     */
    val listSpecialPadding = 24.dp

    /**
     * The default search bar padding on the compact size.
     */
    val searchBarPaddingStartCompact = 16.dp
    val searchBarPaddingEndCompact = 7.dp

    /**
     * The default search bar padding on the medium size.
     */
    val searchBarPaddingStartMedium = 0.dp
    /**
     * Medium and expanded sizes put no start padding and all spacing at the end.
     */
    val searchBarPaddingEndMedium = 15.dp

    /**
     * The default search bar padding on the expanded size.
     */
    val searchBarPaddingStartExpanded = 0.dp
    /**
     * 31.dp equals the medium end padding plus ExpandedHorizontalPadding (15 + 16).
     */
    val searchBarPaddingEndExpanded = 31.dp
}
