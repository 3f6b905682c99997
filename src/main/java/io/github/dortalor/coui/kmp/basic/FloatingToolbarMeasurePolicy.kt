/*
 * Lays out the toolbar's groups in one row: live groups are measured to fit the width left after
 * side padding, given x targets by the arrangement, and placed at offsets that groupsState returns
 * and may animate in scope. Removed slots are still measured and drawn, at the x that groupsState
 * last drew them or else centered. Height is the tallest group, at least the default minimum, plus
 * bottom insets when enabled. In placement, beginPlacement runs once before placeGroup is called
 * for each live group in order.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

internal class FloatingToolbarMeasurePolicy(
    private val sidePadding: Dp,
    private val slots: List<FloatingToolbarGroupSlot>,
    private val defaultWindowInsetsPadding: Boolean,
    private val navigationBars: WindowInsets,
    private val captionBar: WindowInsets,
    private val groupArrangement: FloatingToolbarGroupArrangement,
    private val groupsState: FloatingToolbarGroupsState,
    private val visible: Boolean,
    private val scope: CoroutineScope,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val maxWidth = constraints.maxWidth
        val sidePaddingPx = sidePadding.roundToPx()
        // With maxWidth 400 and 16px side padding this gives 368, and it floors at 0 when the
        // padding exceeds the width.
        val horizontalSpace = (maxWidth - sidePaddingPx * 2).coerceAtLeast(0)
        val minGroupSpacingPx = FloatingToolbarDefaults.minGroupSpacing.roundToPx()
        // Slot indices also index measurables, so measurables must come one per slot in slot
        // order.
        val liveIndices = slots.indices.filter { !slots[it].removed }
        val measuredGroups = measureFloatingToolbarGroups(
            measurables = liveIndices.map { measurables[it] },
            available = horizontalSpace,
            groupSpace = minGroupSpacingPx,
            minGroupWidth = FloatingToolbarDefaults.minGroupWidth.roundToPx(),
        )
        // Removed groups keep the width they were last given while they animate out.
        val removedPlaceables = slots.indices
            .filter { slots[it].removed }
            .map { index ->
                val width = groupsState.allottedWidth(slots[index].id) ?: horizontalSpace
                // Without a recorded width the group gets the full horizontal space, and the floor
                // at 0 keeps the constraint from going negative.
                index to measurables[index].measure(Constraints(maxWidth = width.coerceAtLeast(0)))
            }
        // Removed groups count toward the height, so a taller group animating out keeps the
        // toolbar tall.
        val height = max(
            measuredGroups.maxOfOrNull { it.placeable.height } ?: 0,
            removedPlaceables.maxOfOrNull { it.second.height } ?: 0,
        ).coerceAtLeast(FloatingToolbarDefaults.minHeight.roundToPx())
        // Inset heights sit below the content rather than shrinking it.
        val insetsBottom = if (defaultWindowInsetsPadding) {
            navigationBars.getBottom(this@measure) + captionBar.getBottom(this@measure)
        } else {
            0
        }
        val groupXs = floatingToolbarGroupPositions(
            widths = measuredGroups.map { it.placeable.width },
            start = sidePaddingPx,
            available = horizontalSpace,
            groupSpace = minGroupSpacingPx,
            arrangement = groupArrangement,
        )
        return layout(maxWidth, height + insetsBottom) {
            val liveIds = liveIndices.map { slots[it].id }
            // The returned flag is passed to every placeGroup call as moved.
            val reposition = groupsState.beginPlacement(liveIds, maxWidth, visible)
            measuredGroups.forEachIndexed { liveOrder, measuredGroup ->
                val drawX = groupsState.placeGroup(
                    id = liveIds[liveOrder],
                    target = groupXs[liveOrder],
                    allottedWidth = measuredGroup.allotted,
                    moved = reposition,
                    scope = scope,
                )
                // Each group is centered vertically, e.g. height 56 with a 40px group gives y 8.
                measuredGroup.placeable.placeRelative(
                    x = drawX,
                    y = (height - measuredGroup.placeable.height) / 2,
                )
            }
            removedPlaceables.forEach { (groupIndex, placeable) ->
                val id = slots[groupIndex].id
                // With no drawn position the group is centered in the padded space, e.g. start 16,
                // space 368 and width 100 give 150.
                val drawX = groupsState.drawnX(id)
                    ?: (sidePaddingPx + (horizontalSpace - placeable.width) / 2)
                placeable.placeRelative(drawX, (height - placeable.height) / 2)
            }
        }
    }
}
