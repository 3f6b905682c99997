/*
 * Lays out a tab row and a search bar on a column grid whose metrics come from COUILayoutGrid. On
 * the Small screen tier the search bar is stacked above the tabs; on other tiers the two share one
 * row. Both slots go to a multi-content Layout. Its measure policy derives tier, margin, gutter
 * and column widths from the incoming max width and the window height. It then measures only the
 * first measurable of each slot, at an exact width and any height up to the incoming max height.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Constraints
import io.github.dortalor.coui.kmp.utils.COUILayoutGrid
import kotlin.math.max
import kotlin.math.min

@Composable
fun TabWithSearchLayout(
    tabs: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    searchBar: @Composable () -> Unit
) {
    // Window height feeds every grid query along with the width. It is also the remember key, so a
    // height change rebuilds the policy, while width changes arrive through constraints.
    val windowHeight = LocalWindowInfo.current.containerDpSize.height

    // The order here fixes the indices: measurables[0] is the tabs and measurables[1] is the
    // search bar.
    val contents = listOf(tabs, searchBar)

    Layout(
        contents = contents,
        modifier = modifier.fillMaxWidth(),
        measurePolicy = remember(windowHeight) {
            object : MultiContentMeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<List<Measurable>>,
                    constraints: Constraints
                ): MeasureResult {
                    val tabMeasurables = measurables[0]
                    val searchMeasurables = measurables[1]

                    // The grid is sized from the width this layout is given, not the full window
                    // width, and the same value becomes the layout's own width.
                    val availableWidthPx = constraints.maxWidth
                    val screenWidthDp = availableWidthPx.toDp()

                    val screenTier = COUILayoutGrid.screenTier(screenWidthDp, windowHeight)
                    val sideMargin = COUILayoutGrid.margin(
                        screenWidthDp,
                        windowHeight,
                        COUILayoutGrid.MarginType.Small
                    ).roundToPx()
                    val gutter = COUILayoutGrid.gutter(screenWidthDp, windowHeight).roundToPx()

                    // Column widths use the Large margin type, while sideMargin below uses Small,
                    // so the two come from different margin rules.
                    val getColumnWidth = { columns: Int ->
                        COUILayoutGrid.gridWidth(
                            columns,
                            screenWidthDp,
                            windowHeight,
                            COUILayoutGrid.MarginType.Large
                        ).roundToPx()
                    }

                    // The insets around the search bar depend on the tier; they are subtracted
                    // from its width and added to its x offset.
                    val (searchBarPaddingStart, searchBarPaddingEnd) = when (screenTier) {
                        COUILayoutGrid.ScreenTier.Small -> TabWithSearchLayoutDefaults.searchBarPaddingStartCompact to TabWithSearchLayoutDefaults.searchBarPaddingEndCompact
                        COUILayoutGrid.ScreenTier.Medium -> TabWithSearchLayoutDefaults.searchBarPaddingStartMedium to TabWithSearchLayoutDefaults.searchBarPaddingEndMedium
                        COUILayoutGrid.ScreenTier.Large -> TabWithSearchLayoutDefaults.searchBarPaddingStartExpanded to TabWithSearchLayoutDefaults.searchBarPaddingEndExpanded
                    }
                    val searchBarPaddingStartPx = searchBarPaddingStart.roundToPx()
                    val searchBarPaddingEndPx = searchBarPaddingEnd.roundToPx()

                    if (screenTier == COUILayoutGrid.ScreenTier.Small) {
                        // Compact: search bar stacked above the tabs
                        val tabWidth = min(availableWidthPx, getColumnWidth(4) + TabWithSearchLayoutDefaults.listSpecialPadding.roundToPx() * 2)
                        // The search bar fills the row minus both insets, clamped at zero so a
                        // narrow width cannot yield a negative constraint.
                        val searchWidth = max(0, availableWidthPx - searchBarPaddingStartPx - searchBarPaddingEndPx)

                        val searchPlaceable = searchMeasurables.firstOrNull()?.measure(
                            Constraints(
                                minWidth = searchWidth,
                                maxWidth = searchWidth,
                                minHeight = 0,
                                maxHeight = constraints.maxHeight
                            )
                        )

                        val tabPlaceable = tabMeasurables.firstOrNull()?.measure(
                            Constraints(
                                minWidth = tabWidth,
                                maxWidth = tabWidth,
                                minHeight = 0,
                                maxHeight = constraints.maxHeight
                            )
                        )

                        val totalHeight = (tabPlaceable?.height ?: 0) + (searchPlaceable?.height ?: 0)

                        // The heights stack: the search bar sits at y 0, shifted by its start
                        // inset, and the tabs start at x 0 directly below it.
                        return layout(availableWidthPx, totalHeight) {
                            searchPlaceable?.placeRelative(x = searchBarPaddingStartPx, y = 0)
                            tabPlaceable?.placeRelative(x = 0, y = searchPlaceable?.height ?: 0)
                        }
                    } else {
                        // Wider screens: tabs and search bar side by side on one row
                        val isExpanded = screenTier == COUILayoutGrid.ScreenTier.Large
                        // Large screens give the tabs eight columns and inset them by
                        // expandedHorizontalPadding; Medium gives four columns and no inset.
                        val tabSpan = if (isExpanded) 8 else 4
                        val horizontalPadding = if (isExpanded) TabWithSearchLayoutDefaults.expandedHorizontalPadding.roundToPx() else 0

                        val tabAreaWidth = getColumnWidth(tabSpan) + sideMargin
                        // For example, an eight-column width of 600 plus a margin of 24 gives 624;
                        // minus a 16 inset, the tabs get 608 if that fits.
                        val tabWidth = max(0, min(availableWidthPx, tabAreaWidth - horizontalPadding))

                        val searchAreaWidth = getColumnWidth(4) + sideMargin
                        val searchWidth = min(availableWidthPx, searchAreaWidth)

                        // The search area starts one gutter past the tab area. Its offset ignores
                        // horizontalPadding, so that inset moves the tabs but not the search bar.
                        val searchOffsetX = getColumnWidth(tabSpan) + sideMargin + gutter

                        // The search bar takes four columns plus the margin, capped at the
                        // available width, minus both insets and floored at zero.
                        val searchActualWidth = max(0, searchWidth - searchBarPaddingStartPx - searchBarPaddingEndPx)

                        val tabPlaceable = tabMeasurables.firstOrNull()?.measure(
                            Constraints(
                                minWidth = tabWidth,
                                maxWidth = tabWidth,
                                minHeight = 0,
                                maxHeight = constraints.maxHeight
                            )
                        )

                        val searchPlaceable = searchMeasurables.firstOrNull()?.measure(
                            Constraints(
                                minWidth = searchActualWidth,
                                maxWidth = searchActualWidth,
                                minHeight = 0,
                                maxHeight = constraints.maxHeight
                            )
                        )

                        // The row is as tall as the taller child. Tabs are centred vertically and
                        // the search bar is top-aligned, so tabs of 48 under a 56 bar sit at y 4.
                        val totalHeight = max(tabPlaceable?.height ?: 0, searchPlaceable?.height ?: 0)

                        return layout(availableWidthPx, totalHeight) {
                            tabPlaceable?.placeRelative(
                                x = horizontalPadding,
                                y = (totalHeight - (tabPlaceable.height)) / 2
                            )
                            searchPlaceable?.placeRelative(
                                x = searchOffsetX + searchBarPaddingStartPx,
                                y = 0
                            )
                        }
                    }
                }
            }
        }
    )
}
