/*
 * Computes the width and symmetric paddings for content that spans some COUILayoutGrid columns of
 * a parent. resolve settles the grid number, widens the span by the list or card padding, and
 * centres it by skipping half the unused columns. It then caps the width to the parent less two
 * margins, and uses margin-based padding for parent-child layouts or when the centred span would
 * overflow.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

object PercentWidthDefaults {
        private val ListSpecialPadding = 24.dp
        private val CardSpecialPadding = 16.dp

        /**
         * Sentinel grid number that makes resolve use COUILayoutGrid.defaultGridNumbers.
         */
        const val AUTO_GRID_NUMBER = -1

        val listSpecialPadding: Dp
            get() = ListSpecialPadding

        val cardSpecialPadding: Dp
            get() = CardSpecialPadding

        /**
         * Resolves the content width and horizontal paddings for a percent-width layout.
         */
        fun resolve(
            parentWidth: Dp,
            windowWidth: Dp,
            windowHeight: Dp,
            gridNumber: Int = AUTO_GRID_NUMBER,
            type: PercentWidthType = PercentWidthType.Default,
            marginType: GridMarginType = GridMarginType.Large,
            parentChildHierarchy: Boolean = false
        ): PercentWidthResult {
            val coreMarginType = when (marginType) {
                GridMarginType.Large -> COUILayoutGrid.MarginType.Large
                GridMarginType.Small -> COUILayoutGrid.MarginType.Small
            }

            // Columns come from the parent width, while the large-screen test below uses the
            // window width.
            val columnCount = COUILayoutGrid.columnCount(parentWidth, windowHeight)

            val isLargeScreen = COUILayoutGrid.screenTier(windowWidth, windowHeight) == COUILayoutGrid.ScreenTier.Large

            // In a parent-child hierarchy on a large window, span all columns.
            val effectiveGridNumber = when {
                parentChildHierarchy && isLargeScreen -> columnCount
                else -> gridNumber
            }

            val regularGridMargin = COUILayoutGrid.margin(parentWidth, windowHeight, coreMarginType)
            // In a parent-child hierarchy of Default type, the margin is fixed at 40dp or 24dp by
            // the parent's own screen tier; otherwise it is the grid margin.
            val marginValue = when {
                parentChildHierarchy && type == PercentWidthType.Default -> {
                    if (COUILayoutGrid.screenTier(parentWidth, windowHeight) == COUILayoutGrid.ScreenTier.Large) {
                        40.dp
                    } else {
                        24.dp
                    }
                }
                else -> regularGridMargin
            }

            // An explicit grid number above the column count is capped, so 8 requested with 6
            // columns gives 6.
            val finalGridNumber = when (effectiveGridNumber) {
                AUTO_GRID_NUMBER -> COUILayoutGrid.defaultGridNumbers(parentWidth, windowHeight)
                else -> effectiveGridNumber.coerceAtMost(columnCount)
            }

            // Zero or negative grid numbers give the full parent width with no padding.
            if (finalGridNumber <= 0) {
                return PercentWidthResult(parentWidth, 0.dp, 0.dp)
            }

            val specialPadding = when (type) {
                PercentWidthType.Default -> 0.dp
                PercentWidthType.List -> ListSpecialPadding
                PercentWidthType.CardList -> CardSpecialPadding
            }

            val widthInGrid = COUILayoutGrid.spanWidth(finalGridNumber, parentWidth, windowHeight, coreMarginType)
            var contentWidth = widthInGrid + specialPadding * 2

            // Center the span by skipping half of the unused columns (column width plus gutter each).
            val columnOffset = (columnCount - finalGridNumber) / 2
            val columnWidth = COUILayoutGrid.columnWidth(parentWidth, windowHeight, coreMarginType)
            val gutter = COUILayoutGrid.gutter(parentWidth, windowHeight)
            // Integer division: 12 columns spanning 8 skip 2 columns; spanning 7 also skip 2,
            // leaving the extra column after the span.
            val gridOffset = columnOffset * (columnWidth + gutter)
            // Special padding is taken from the start so the padded content reaches past the span
            // by that amount on each side.
            var paddingStart = (regularGridMargin - specialPadding) + gridOffset
            val availableWidth = parentWidth - marginValue * 2

            if (contentWidth > availableWidth || (parentChildHierarchy && type == PercentWidthType.Default)) {
                contentWidth = availableWidth
            }

            if (parentChildHierarchy && type == PercentWidthType.CardList) {
                paddingStart = marginValue - specialPadding
            } else if (parentChildHierarchy && type == PercentWidthType.Default) {
                paddingStart = marginValue
            } else if (paddingStart * 2 + widthInGrid > parentWidth) {
                paddingStart = marginValue - specialPadding
            }

            // Padding is symmetric.
            val paddingEnd = paddingStart

            // Negative values, such as from a margin smaller than the special padding, are clamped
            // to zero.
            return PercentWidthResult(
                contentWidth = contentWidth.coerceAtLeast(0.dp),
                startPadding = paddingStart.coerceAtLeast(0.dp),
                endPadding = paddingEnd.coerceAtLeast(0.dp)
            )
        }
    }
