/*
 * Lays out an expandable FAB: the last child is the main button and every earlier child is an item
 * stacked above it. The layout takes only the main button's size, so items are drawn outside its
 * bounds. At least one child is required, since `last()` is read first.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal object ExpandableFabMeasurePolicy : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Minimums are dropped so the main button keeps its natural size, even when the parent
        // forces a larger box.
        val main = measurables.last().measure(constraints.copy(minWidth = 0, minHeight = 0))
        // Items get only the parent's max width: min sizes are 0 and height is unbounded, so each
        // item measures at its own height.
        val itemConstraints = Constraints(maxWidth = constraints.maxWidth)
        val itemPlaceables = (0 until measurables.size - 1).map { index ->
            measurables[index].measure(itemConstraints)
        }

        // The layout size is the main button's size clamped into the incoming constraints; items
        // never add to it.
        val width = main.width.coerceIn(constraints.minWidth, constraints.maxWidth)
        val height = main.height.coerceIn(constraints.minHeight, constraints.maxHeight)

        return layout(width, height) {
            // A non-zero offset appears only when the parent's minimum is larger than the button,
            // which pushes the button to the bottom-end corner.
            val mainStart = width - main.width
            val mainTop = height - main.height
            // Items are stacked upwards above the main button, aligned to its end edge.
            var itemBottom = mainTop
            // Example: a 56-high button with items 40 and 48 high puts the first item at y = -40
            // and the second at y = -88, above the layout's own top edge.
            itemPlaceables.forEach { item ->
                itemBottom -= item.height
                item.placeRelative(
                    x = mainStart + main.width - item.width,
                    y = itemBottom,
                )
            }

            main.placeRelative(x = mainStart, y = mainTop)
        }
    }
}
