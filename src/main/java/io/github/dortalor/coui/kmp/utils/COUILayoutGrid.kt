/*
 * Computes responsive grid measurements in Dp from a window size. Every public query first
 * classifies the window with screenTier, and spec maps that tier to one of three fixed GridSpec
 * presets holding a column count, two margins and a gutter. columnWidth splits the width left
 * after both margins and all gutters evenly across the columns. spanWidth and gridWidth build on
 * columnWidth to size a block of several columns, including the gutters inside it.
 * defaultGridNumbers follows the same tier but returns its own counts, not the preset's column
 * count.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * COUI 栅格布局系统
 *
 * 规则：
 * 1. Compact (<600dp): 4 Columns, 16dp Margin, 8dp Gutter
 * 2. Medium (600-839dp): 8 Columns, 24dp Margin, 8dp Gutter
 * 3. Expanded (>=840dp): 12 Columns, 40dp Margin, 12dp Gutter
 */
object COUILayoutGrid {
    val CardMarginHorizontal: Dp = 16.dp
    val DefaultMarginHorizontal: Dp = 24.dp
    val ColumnGap: Dp = 8.dp
    val CardSpecialPadding: Dp = 16.dp
    val ListSpecialPadding: Dp = 24.dp

    enum class ScreenTier {
        Small,
        Medium,
        Large
    }

    enum class MarginType {
        Small,
        Large
    }

    /**
     * Only Compact has different small and large margins (16 vs 24); Medium and Expanded return
     * the same margin for either MarginType.
     */
    private val Compact = GridSpec(columnCount = 4, smallMargin = 16.dp, largeMargin = 24.dp, gutter = 8.dp)
    private val Medium = GridSpec(columnCount = 8, smallMargin = 24.dp, largeMargin = 24.dp, gutter = 8.dp)
    private val Expanded = GridSpec(columnCount = 12, smallMargin = 40.dp, largeMargin = 40.dp, gutter = 12.dp)

    val MarginSmall: Dp = 16.dp

    val MarginLarge: Dp = 24.dp

    val Gutter: Dp = 8.dp

    val GutterExpanded: Dp = 12.dp

    fun columnCount(
        windowWidth: Dp,
        windowHeight: Dp
    ): Int = spec(windowWidth, windowHeight).columnCount

    fun margin(
        windowWidth: Dp,
        windowHeight: Dp,
        marginType: MarginType = MarginType.Small
    ): Dp = spec(windowWidth, windowHeight).margin(marginType)

    fun gutter(
        windowWidth: Dp,
        windowHeight: Dp
    ): Dp = spec(windowWidth, windowHeight).gutter

    /**
     * Example: a 360x800 window is Small, so Compact applies: gutters take 8*3=24, margins take
     * 16*2=32, and 360-32-24=304 gives 76 per column.
     */
    fun columnWidth(
        windowWidth: Dp,
        windowHeight: Dp,
        marginType: MarginType = MarginType.Small
    ): Dp {
        val gridSpec = spec(windowWidth, windowHeight)
        val totalGutter = gridSpec.gutter * (gridSpec.columnCount - 1)
        val available = windowWidth - (gridSpec.margin(marginType) * 2) - totalGutter
        // A window too narrow for its margins and gutters yields 0 rather than a negative width.
        return if (available < 0.dp) {
            0.dp
        } else {
            available / gridSpec.columnCount
        }
    }

    fun spanWidth(
        span: Int,
        windowWidth: Dp,
        windowHeight: Dp,
        marginType: MarginType = MarginType.Small
    ): Dp {
        val gridSpec = spec(windowWidth, windowHeight)
        // Spans below 0 become 0 and spans above the column count are cut to it. With the 76dp
        // columns above, span 2 gives 76*2+8=160, since a span of n columns holds n-1 gutters.
        val safeSpan = span.coerceIn(0, gridSpec.columnCount)
        if (safeSpan == 0) return 0.dp
        return columnWidth(windowWidth, windowHeight, marginType) * safeSpan +
            gridSpec.gutter * (safeSpan - 1)
    }

    /**
     * 指定 grid 占用 [columns] 列实际需要的宽度，列数会被限制在 1 到当前栅格列数之间。
     */
    fun gridWidth(
        columns: Int,
        windowWidth: Dp,
        windowHeight: Dp,
        marginType: MarginType = MarginType.Small
    ): Dp {
        val gridSpec = spec(windowWidth, windowHeight)
        // Unlike spanWidth, a request of 0 or less becomes one column, so the result is never 0
        // unless the column width itself is 0.
        val safeColumns = columns.coerceIn(1, gridSpec.columnCount)
        return spanWidth(safeColumns, windowWidth, windowHeight, marginType)
    }

    /**
     * Determine the screen classification from the window size.
     */
    fun screenTier(
        windowWidth: Dp,
        windowHeight: Dp
    ): ScreenTier {
        // Width is checked first, so any window under 840dp wide ignores height. Wider windows are
        // Medium when shorter than 480dp and Large when shorter than 900dp. Example: 900x1200
        // passes every height check and is taller than wide at under 960dp, so it drops to Medium.
        return when {
            windowWidth < 600.dp -> ScreenTier.Small
            windowWidth < 840.dp -> ScreenTier.Medium
            windowHeight < 480.dp -> ScreenTier.Medium
            windowHeight < 900.dp -> ScreenTier.Large
            // 高大于宽且宽度不足 960dp 的大屏降级为 Medium
            windowHeight > windowWidth && windowWidth < 960.dp -> ScreenTier.Medium
            else -> ScreenTier.Large
        }
    }

    /**
     * Small gives 4, Medium gives 6 and Large gives 8, while spec gives 4, 8 and 12 columns for
     * the same tiers.
     */
    fun defaultGridNumbers(
        windowWidth: Dp,
        windowHeight: Dp
    ): Int {
        return when (screenTier(windowWidth, windowHeight)) {
            ScreenTier.Small -> 4
            ScreenTier.Medium -> 6
            ScreenTier.Large -> 8
        }
    }

    private fun spec(
        windowWidth: Dp,
        windowHeight: Dp
    ): GridSpec {
        return when (screenTier(windowWidth, windowHeight)) {
            ScreenTier.Small -> Compact
            ScreenTier.Medium -> Medium
            ScreenTier.Large -> Expanded
        }
    }

    private class GridSpec(
        val columnCount: Int,
        val smallMargin: Dp,
        val largeMargin: Dp,
        val gutter: Dp
    ) {
        fun margin(type: MarginType): Dp = when (type) {
            MarginType.Small -> smallMargin
            MarginType.Large -> largeMargin
        }
    }
}
