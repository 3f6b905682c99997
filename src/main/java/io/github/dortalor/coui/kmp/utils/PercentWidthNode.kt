/*
 * Measures a child so its width follows a grid worked out from the parent's maximum width and the
 * window size. At measure time the node reads LocalWindowInfo and passes both widths, with its
 * stored settings, to PercentWidthDefaults.resolve. It then applies the result in one of two ways:
 * it forces the child to an exact width, or it insets the child with start and end padding.
 * PercentWidthElement.update rewrites its fields and then requests a new measure.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal class PercentWidthNode(
    var gridNumber: Int,
    var type: PercentWidthType,
    var marginType: GridMarginType,
    var mode: PercentWidthMode,
    var parentChildHierarchy: Boolean,
) : Modifier.Node(), LayoutModifierNode, CompositionLocalConsumerModifierNode {
    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // With an unbounded width there is no parent width to divide, so the child is measured and
        // placed unchanged.
        if (!constraints.hasBoundedWidth) {
            val placeable = measurable.measure(constraints)
            return layout(placeable.width, placeable.height) {
                placeable.placeRelative(0, 0)
            }
        }

        val windowSize = currentValueOf(LocalWindowInfo).containerSize
        val containerWidth = constraints.maxWidth.toDp()
        // Fall back to the parent width when the window size is not known yet.
        val windowWidth = windowSize.width
            .takeIf { it > 0 }
            ?.let { it.toDp() }
            ?: containerWidth
        // An unknown window height becomes zero dp, because height has no parent fallback.
        val windowHeight = windowSize.height
            .takeIf { it > 0 }
            ?.let { it.toDp() }
            ?: 0.dp
        val result = PercentWidthDefaults.resolve(
            parentWidth = containerWidth,
            windowWidth = windowWidth,
            windowHeight = windowHeight,
            gridNumber = gridNumber,
            type = type,
            marginType = marginType,
            parentChildHierarchy = parentChildHierarchy,
        )

        return when (mode) {
            PercentWidthMode.Remeasure -> {
                // The result is clamped to the parent's limit. For example, a contentWidth of 700
                // px with maxWidth 600 gives 600.
                val targetWidth = result.contentWidth.roundToPx()
                    .coerceIn(0, constraints.maxWidth)
                val placeable = measurable.measure(
                    constraints.copy(minWidth = targetWidth, maxWidth = targetWidth),
                )
                // The node takes the child's width, so it is only targetWidth wide and any
                // centring is left to the parent.
                layout(placeable.width, placeable.height) {
                    placeable.placeRelative(0, 0)
                }
            }

            PercentWidthMode.Padding -> {
                val totalWidth = constraints.maxWidth
                val start = result.startPadding.roundToPx()
                    .coerceIn(0, totalWidth)
                // End is clamped to what start leaves, so contentWidth never goes negative. For
                // example, maxWidth 400, start 300 and end 200 give end 100 and contentWidth 0.
                val end = result.endPadding.roundToPx()
                    .coerceIn(0, totalWidth - start)
                val contentWidth = totalWidth - start - end
                // Lowering minWidth to contentWidth keeps it no larger than the new maxWidth, so
                // the copied constraints stay valid.
                val placeable = measurable.measure(
                    constraints.copy(
                        minWidth = constraints.minWidth.coerceAtMost(contentWidth),
                        maxWidth = contentWidth,
                    ),
                )
                // The node keeps the full parent width and places the child after the start
                // padding. placeRelative mirrors this offset in right-to-left layouts.
                layout(totalWidth, placeable.height) {
                    placeable.placeRelative(start, 0)
                }
            }
        }
    }
}
