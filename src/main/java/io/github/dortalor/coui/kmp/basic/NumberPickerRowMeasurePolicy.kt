/*
 * Lays out a horizontal row of picker wheels, giving each wheel its widest natural width and
 * spreading any leftover width between the outer wheels. Each wheel gets a fixed width, and the
 * wheels are placed left to right, centred on both axes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth

internal object NumberPickerRowMeasurePolicy : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // With no children the layout takes the smallest size its constraints allow.
        if (measurables.isEmpty()) {
            return layout(constraints.minWidth, constraints.minHeight) {}
        }

        val intrinsicWidths = IntArray(measurables.size) { index ->
            measurables[index].maxIntrinsicWidth(constraints.maxHeight)
        }
        // Example: a max width of 300 and wheels of 80, 60 and 80 give 220 here and 40 extra, so
        // the outer wheels become 120 wide and the row fills 300.
        val naturalWidth = intrinsicWidths.sum()
        // Leftover width is split between the first and last wheel.
        val extraWidth = if (constraints.hasBoundedWidth) {
            ((constraints.maxWidth - naturalWidth) / 2).coerceAtLeast(0)
        } else {
            0
        }

        // A single wheel is both first and last, so it gets the extra width twice and fills the
        // row.
        val placeables = measurables.mapIndexed { index, measurable ->
            val width = intrinsicWidths[index] + (if (index == 0) extraWidth else 0) +
                (if (index == measurables.lastIndex) extraWidth else 0)
            // Each wheel's width is fixed, while its height may be anything from zero up to the
            // row's max height.
            measurable.measure(Constraints(width, width, 0, constraints.maxHeight))
        }

        val rowWidth = placeables.sumOf { it.width }
        // If the wheels are wider than the max width, this clamps the layout, and the inset below
        // turns negative so the overflow is split evenly on both sides.
        val layoutWidth = constraints.constrainWidth(rowWidth)
        // The row is as tall as its tallest wheel, clamped to the constraints.
        val rowHeight = constraints.constrainHeight(placeables.maxOf { it.height })

        return layout(layoutWidth, rowHeight) {
            val horizontalInset = (layoutWidth - rowWidth) / 2
            var x = horizontalInset

            placeables.forEach { placeable ->
                placeable.placeRelative(
                    x = x,
                    y = (rowHeight - placeable.height) / 2,
                )
                x += placeable.width
            }
        }
    }
}
