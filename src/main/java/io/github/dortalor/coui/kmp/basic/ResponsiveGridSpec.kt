package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.utils.GridMarginType

/**
 * Sealed, so a when over Grid, SpecificGap and SpecificSize can be exhaustive without an else
 * branch; adding a variant makes every such when fail to compile until it handles it.
 */
sealed interface ResponsiveGridSpec {

    /**
     * 一个根据最大列数计算列数的网格布局，同时支持设置边距。
     * @param childGridNumber 最大列数。
     * @param marginType 边距类型。默认情况下，为 `GridMarginType.Small`
     */
    data class Grid(
        val childGridNumber: Int,
        val marginType: GridMarginType = GridMarginType.Small
    ): ResponsiveGridSpec


    /**
     * 一个根据子项的最小宽度调整列数的网格布局。
     *
     * @param childMinWidth 子项的最小宽度。
     * @param horizontalGap 子项之间的水平间距。
     *
     * @param childMinHeight 子项的最小高度，默认为 `Dp.Unspecified`。
     */
    data class SpecificGap(
        val childMinWidth: Dp,
        val horizontalGap: Dp,
        val childMinHeight: Dp = Dp.Unspecified,
    ) : ResponsiveGridSpec

    /**
     * 一个根据子项的确切宽度调整列数的网格布局。
     *
     * @param childWidth 所有子项的统一宽度。
     * @param minHorizontalGap 子项之间的最小水平间距。
     */
    data class SpecificSize(
        val childWidth: Dp,
        val minHorizontalGap: Dp,
    ) : ResponsiveGridSpec
}
