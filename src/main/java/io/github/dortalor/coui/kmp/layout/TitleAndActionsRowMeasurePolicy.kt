/*
 * Lays out a row with children in the order left, right, title: the sides sit at the edges and the
 * title is centered, all vertically centered. The sides are measured first because the title's
 * width limit depends on the wider side. That width is reserved on both edges, which keeps the
 * title centered in the row.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.comparisons.maxOf
import kotlin.math.max

internal object TitleAndActionsRowMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Minimums are dropped so children may be smaller than the row.
        val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val leftPlaceable = measurables[0].measure(childConstraints)
        val rightPlaceable = measurables[1].measure(childConstraints)
        // With unbounded width the row is the two sides' summed width, so the title gets a
        // maxWidth of 0.
        val rowWidth = if (constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else {
            leftPlaceable.width + rightPlaceable.width
        }
        val sideWidth = max(leftPlaceable.width, rightPlaceable.width)
        val titlePlaceable = measurables[2].measure(
            childConstraints.copy(
                maxWidth = (rowWidth - sideWidth * 2).coerceAtLeast(0),
            ),
        )
        val rowHeight = maxOf(
            constraints.minHeight,
            leftPlaceable.height,
            rightPlaceable.height,
            titlePlaceable.height,
        )

        return layout(rowWidth, rowHeight) {
            leftPlaceable.placeRelative(
                x = 0,
                y = (rowHeight - leftPlaceable.height) / 2,
            )
            rightPlaceable.placeRelative(
                x = rowWidth - rightPlaceable.width,
                y = (rowHeight - rightPlaceable.height) / 2,
            )
            titlePlaceable.placeRelative(
                x = (rowWidth - titlePlaceable.width) / 2,
                y = (rowHeight - titlePlaceable.height) / 2,
            )
        }
    }
}
