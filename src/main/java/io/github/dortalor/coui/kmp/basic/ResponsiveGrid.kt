/*
 * Arranges Compose children in a row-major grid. The composable remembers one measure policy per
 * spec, gap, height and window info. On each measure the policy picks a column count, per-column
 * widths, a horizontal gap and a start padding from the spec variant. It then measures every child
 * at its column's width, sizes each row to its tallest child, and places the rows top to bottom.
 * The window size is passed as a lambda, so only the Grid variant reads it, and it reads it at
 * measure time.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.utils.COUILayoutGrid
import io.github.dortalor.coui.kmp.utils.GridMarginType
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Lays out [content] as a responsive grid.
 *
 * The column count, child width, gutter and margin are derived from the
 * available width and the window size (see [ResponsiveGridSpec]).
 *
 * @param childHeight optional fixed child height. When specified, children are
 * measured with exactly this height. Otherwise [ResponsiveGridSpec.SpecificGap]
 * derives one from its minimum child size, and other variants let each row take
 * the height of its tallest child.
 */
@Composable
fun ResponsiveGrid(
    spec: ResponsiveGridSpec,
    modifier: Modifier = Modifier,
    verticalGap: Dp = ResponsiveGridDefaults.verticalGap,
    childHeight: Dp = Dp.Unspecified,
    content: @Composable () -> Unit,
) {
    val windowInfo = LocalWindowInfo.current
    // The policy object is rebuilt only when one of these keys changes; otherwise the same
    // instance is reused across recompositions.
    val measurePolicy = remember(spec, verticalGap, childHeight, windowInfo) {
        responsiveGridMeasurePolicy(spec, verticalGap, childHeight) { windowInfo.containerSize }
    }
    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

private fun responsiveGridMeasurePolicy(
    spec: ResponsiveGridSpec,
    verticalGap: Dp,
    childHeight: Dp,
    windowSize: () -> IntSize,
): MeasurePolicy = object : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Under an unbounded width the policy falls back to minWidth, which can be 0. That yields
        // one column and zero-width cells in the width-derived variants.
        val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
        val availableWidth = maxWidth.toDp()

        var columns: Int
        var startPadding = 0f
        var horizontalGap: Float
        var columnWidths: FloatArray
        // NaN stands for "no fixed height". Later steps test it with isNaN.
        var fixedChildHeight = if (childHeight != Dp.Unspecified) childHeight.toPx() else Float.NaN

        when (spec) {
            is ResponsiveGridSpec.Grid -> {
                val size = windowSize()
                // A non-positive container height is passed on as 0.dp rather than being
                // converted.
                val windowHeight = if (size.height > 0) size.height.toDp() else 0.dp
                val marginType = if (spec.marginType == GridMarginType.Small) {
                    COUILayoutGrid.MarginType.Small
                } else {
                    COUILayoutGrid.MarginType.Large
                }
                val perChild = spec.childGridNumber.coerceAtLeast(1)
                // Each child spans perChild grid columns, so the layout column count is the
                // integer quotient. For example, 12 grid columns with a span of 4 gives 3 layout
                // columns. The result is clamped to at least 1.
                columns = (COUILayoutGrid.columnCount(availableWidth, windowHeight) /
                    perChild)
                    .coerceAtLeast(1)
                startPadding = COUILayoutGrid.margin(availableWidth, windowHeight, marginType)
                    .toPx()
                horizontalGap = COUILayoutGrid.gutter(availableWidth, windowHeight).toPx()
                val width = COUILayoutGrid.spanWidth(
                    span = perChild,
                    windowWidth = availableWidth,
                    windowHeight = windowHeight,
                    marginType = marginType,
                ).toPx()
                columnWidths = FloatArray(columns) { width }
            }
            is ResponsiveGridSpec.SpecificGap -> {
                val targetWidth = spec.childMinWidth.toPx()
                horizontalGap = spec.horizontalGap.toPx()
                columns = ((maxWidth + horizontalGap) / (targetWidth + horizontalGap).coerceAtLeast(1f))
                    .toInt()
                    .coerceAtLeast(1)
                val width = ((maxWidth - (columns - 1) * horizontalGap) / columns).coerceAtLeast(0f)
                columnWidths = FloatArray(columns) { width }
                if (fixedChildHeight.isNaN() &&
                    spec.childMinHeight != Dp.Unspecified &&
                    targetWidth > 0f
                ) {
                    // The minimum height is scaled by the same ratio as the width, keeping the
                    // aspect ratio. For example, a min height of 200 with a target of 300 and a
                    // width of 320 gives about 213.3.
                    fixedChildHeight = spec.childMinHeight.toPx() / targetWidth * width
                }
            }
            is ResponsiveGridSpec.SpecificSize -> {
                val childWidth = spec.childWidth.toPx()
                val minGap = spec.minHorizontalGap.toPx()
                columns = ((maxWidth + minGap) / (childWidth + minGap).coerceAtLeast(1f))
                    .toInt()
                    .coerceAtLeast(1)
                // Child width stays fixed and the leftover space is spread into the gaps. For
                // example, maxWidth 1000, child 300 and minGap 20 give 3 columns and a gap of
                // (1000 - 900) / 2 = 50.
                horizontalGap = if (columns > 1) {
                    ((maxWidth - columns * childWidth) / (columns - 1)).coerceAtLeast(0f)
                } else {
                    0f
                }
                columnWidths = FloatArray(columns) { childWidth }
            }
        }

        // index % columns maps each child to its column's width.
        val placeables = measurables.mapIndexed { index, measurable ->
            val width = columnWidths[index % columns].roundToInt().coerceAtLeast(0)
            val childConstraints = if (fixedChildHeight.isNaN()) {
                Constraints.fixedWidth(width)
            } else {
                Constraints.fixed(width, fixedChildHeight.roundToInt().coerceAtLeast(0))
            }
            measurable.measure(childConstraints)
        }
        // Ceiling division, so a partial last row still counts as a row. An empty list gives 0
        // rows.
        val rowCount = (placeables.size + columns - 1) / columns
        val gap = verticalGap.toPx()
        val rowHeights = IntArray(rowCount) { row ->
            var height = 0
            for (index in row * columns until min(placeables.size, (row + 1) * columns)) {
                height = max(height, placeables[index].height)
            }
            height
        }
        // Gaps are added only between rows, and the total is then clamped to the incoming height
        // constraints.
        val unconstrainedHeight = rowHeights.sum() + ((rowCount - 1).coerceAtLeast(0) * gap).roundToInt()
        val height = unconstrainedHeight
            .coerceIn(constraints.minHeight, constraints.maxHeight)
        // The reported width is always maxWidth, whatever the children's total width.
        return layout(maxWidth, height) {
            var y = 0f
            for (row in 0 until rowCount) {
                var x = startPadding
                for (column in 0 until columns) {
                    val index = row * columns + column
                    if (index >= placeables.size) break
                    // placeRelative mirrors x in right-to-left layouts, so startPadding becomes
                    // the end side.
                    placeables[index].placeRelative(x.roundToInt(), y.roundToInt())
                    x += columnWidths[column] + horizontalGap
                }
                // Rows are stacked by their own tallest child plus the vertical gap.
                y += rowHeights[row] + gap
            }
        }
    }
}
