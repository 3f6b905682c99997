/*
 * Lays chips out in wrapped rows and can fold the rows past collapsedMaxRows behind a trailing
 * expand button, with a matching collapse button once the group is expanded. A single measure
 * policy measures the chips and both buttons, counts rows with flowRows, and then flows each item
 * to a target position; a chip with no position is hidden. In the placement block each target is
 * passed to a remembered ChipGroupMotion under a stable key, and placeChipGroupItem draws the
 * offset, alpha and scale it returns. The motion object outlives individual measure passes, so
 * targets from one layout become the starting point of the next animation.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import kotlin.math.max

/**
 * No-bounce spring that animateContentSize uses to animate the group's own bounds whenever the
 * measured width or height changes.
 */
private val ChipGroupSizeSpring: SpringSpec<IntSize> =
    spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 322.27f)
/**
 * No-bounce spring for Offset values that settles within half a pixel on each axis.
 */
internal val ChipGroupMoveSpring = spring(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 438.65f,
    visibilityThreshold = Offset(0.5f, 0.5f),
)
/**
 * Float spring, stiffer than the move spring, that stops within 0.001.
 */
internal val ChipGroupFadeSpring = spring(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 986.96f,
    visibilityThreshold = 0.001f,
)
internal const val ChipGroupAppearScale = 0.8f
internal val ChipGroupOffsetVisibilityThreshold = Offset(0.5f, 0.5f)
internal const val ChipGroupFadeVisibilityThreshold = 0.001f

/**
 * Built lazily, so each vector is created on first use and then reused.
 */
internal val ChipExpandIcon: ImageVector by lazy { chevronIcon("ChipExpand", "M4,6L8,10L12,6") }
internal val ChipCollapseIcon: ImageVector by lazy { chevronIcon("ChipCollapse", "M12,10L8,6L4,10") }

/**
 * A flow layout for chips. It arranges its children in rows, wrapping to a new line when there
 * is no room.
 *
 * @param singleLine lays all chips out on a single line instead of wrapping. Collapsing does not
 * apply in this mode.
 * @param collapsable whether the trailing collapse / expand buttons are offered.
 * @param collapsedMaxRows the number of rows kept visible once the group is collapsed; the rest
 * folds into a trailing collapse / expand button.
 * @param horizontalSpacing horizontal gap between chips in a row.
 * @param verticalSpacing vertical gap between rows.
 * @param collapseButtonColors colors of the trailing collapse / expand buttons.
 * @param animationsEnabled whether items animate when the group reflows.
 */
@Composable
fun ChipGroup(
    modifier: Modifier = Modifier,
    state: ChipGroupState = rememberChipGroupState(),
    singleLine: Boolean = false,
    collapsable: Boolean = false,
    collapsedMaxRows: Int = ChipGroupDefaults.CollapsedMaxRows,
    horizontalSpacing: Dp = ChipGroupDefaults.HorizontalSpacing,
    verticalSpacing: Dp = ChipGroupDefaults.VerticalSpacing,
    collapseButtonColors: ChipColors = ChipDefaults.chipColors(),
    animationsEnabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Collapsing also needs at least one row to keep, because the reserve check below compares row
    // with collapsedMaxRows - 1. It is off in single-line mode, where every chip lands on one row
    // anyway.
    val collapseEnabled = collapsable && !singleLine && collapsedMaxRows > 0
    val collapsed = state.collapsed
    val motionScope = rememberCoroutineScope()
    // Remembered across recompositions, so per-key animation state carries from one measure pass
    // to the next.
    val motion = remember { ChipGroupMotion() }

    // Both collapse buttons stay composed and measured; only the one that applies is given a
    // target position, the other one is moved out through the motion state.
    Layout(
        modifier = modifier.animateContentSize(animationSpec = ChipGroupSizeSpring),
        contents = listOf(
            content,
            {
                // When collapsing is off, no buttons are composed, so getOrNull returns null for
                // both and overflows stays false.
                if (collapseEnabled) {
                    // The click changes state only while motion reports this button's key as
                    // shown.
                    IconChip(
                        onClick = remember(motion, state) {
                            { if (motion.isShown(ChipGroupExpandButtonKey)) state.collapsed = false }
                        },
                        colors = collapseButtonColors,
                        icon = { Icon(imageVector = ChipExpandIcon, contentDescription = null) },
                    )
                    IconChip(
                        onClick = remember(motion, state) {
                            { if (motion.isShown(ChipGroupCollapseButtonKey)) state.collapsed = true }
                        },
                        colors = collapseButtonColors,
                        icon = { Icon(imageVector = ChipCollapseIcon, contentDescription = null) },
                    )
                }
            },
        ),
        measurePolicy = remember(horizontalSpacing, verticalSpacing, singleLine, collapseEnabled, collapsed, motion, collapsedMaxRows, animationsEnabled, motionScope) {
            // The remember keys include collapsed, so toggling state.collapsed builds a new policy
            // and forces a new measure with the other button active.
            object : MultiContentMeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<List<Measurable>>,
                    constraints: Constraints,
                ): MeasureResult {
                    val chipMeasurables = measurables[0]
                    val buttonMeasurables = measurables[1]
                    val hSpacing = horizontalSpacing.roundToPx()
                    val vSpacing = verticalSpacing.roundToPx()
                    // Children get a minimum of zero and an unbounded height, so each chip picks
                    // its own size, capped at the group's maximum width.
                    val childConstraints = Constraints(maxWidth = constraints.maxWidth)
                    val placeables = chipMeasurables.map { it.measure(childConstraints) }
                    val expandButton = buttonMeasurables.getOrNull(0)?.measure(childConstraints)
                    val collapseButton = buttonMeasurables.getOrNull(1)?.measure(childConstraints)
                    // An unbounded limit means the wrap test never passes, so every chip stays on
                    // row 0; the final width is still clamped by constrainWidth.
                    val widthLimit = if (singleLine) Int.MAX_VALUE else constraints.maxWidth

                    // Decide whether the chips exceed the collapsed row limit.
                    val totalRows = flowRows(placeables, widthLimit, hSpacing)
                    // For example, with collapsedMaxRows = 2 and chips needing 3 rows, overflows
                    // is true. The expand button then shows while collapsed, and the collapse
                    // button shows after all chips while expanded.
                    val overflows = collapseEnabled && expandButton != null && collapseButton != null &&
                        totalRows > collapsedMaxRows
                    val activeButton = if (overflows) {
                        if (collapsed) expandButton else collapseButton
                    } else {
                        null
                    }

                    // ---- Pass 1: flow every item into target coordinates. -------------
                    // Chips left without a position are hidden.
                    val positions = arrayOfNulls<IntOffset>(placeables.size)
                    var x = 0
                    var y = 0
                    var row = 0
                    var rowHeight = 0
                    var usedWidth = 0
                    var buttonPosition: IntOffset? = null
                    outer@ for (i in placeables.indices) {
                        val p = placeables[i]
                        // Wrap before the chip that overflows, so a row only ever ends on a fit.
                        if (x > 0 && x + p.width > widthLimit) {
                            // row counts wraps, not visible rows, so on the first row past the cap
                            // a collapsed group stops before placing anything.
                            row++
                            // Stop once we hit the collapsed-row cap; the button sits on the last
                            // visible row.
                            if (overflows && collapsed && row >= collapsedMaxRows) break@outer
                            x = 0
                            y += rowHeight + vSpacing
                            rowHeight = 0
                        }
                        // When collapsed, reserve room for the button on the final row so the
                        // button never overlaps the last chip.
                        if (overflows && collapsed && row == collapsedMaxRows - 1 && activeButton != null) {
                            if (x + p.width + hSpacing + activeButton.width > widthLimit) break@outer
                        }
                        // x already holds the trailing spacing of the previous chip, so the next
                        // item starts one hSpacing after it.
                        positions[i] = IntOffset(x, y)
                        rowHeight = max(rowHeight, p.height)
                        usedWidth = max(usedWidth, x + p.width)
                        x += p.width + hSpacing
                    }
                    // The button follows the last placed chip with the same spacing. It wraps to a
                    // new row only if it does not fit, which the reserve check above rules out
                    // while collapsed.
                    if (activeButton != null) {
                        if (x > 0 && x + activeButton.width > widthLimit) {
                            x = 0
                            y += rowHeight + vSpacing
                            rowHeight = 0
                        }
                        buttonPosition = IntOffset(x, y)
                        rowHeight = max(rowHeight, activeButton.height)
                        usedWidth = max(usedWidth, x + activeButton.width)
                    }

                    // usedWidth leaves out trailing spacing, so the group hugs its widest row
                    // before being clamped to the incoming constraints.
                    val width = constraints.constrainWidth(usedWidth)
                    val height = constraints.constrainHeight(if (placeables.isEmpty() && buttonPosition == null) 0 else y + rowHeight)
                    // A chip with a layoutId keeps its motion state when the list is reordered.
                    // Without one, the state is tied to the chip's index.
                    val itemKeys = chipMeasurables.mapIndexed { index, measurable ->
                        measurable.layoutId ?: ChipGroupIndexKey(index)
                    }
                    // placeRelativeWithLayer mirrors x in right-to-left layouts, and
                    // placeChipGroupItem negates translationX so animated offsets mirror too.
                    val isRtl = layoutDirection == LayoutDirection.Rtl
                    val layoutAvailableWidth = constraints.maxWidth

                    return layout(width, height) {
                        motion.observeRelayout()
                        // Animation runs only after a first layout and only while the available
                        // width is unchanged. A different maxWidth, such as after a resize, snaps
                        // items to their new targets.
                        val isReflow = animationsEnabled &&
                            motion.hasLaidOut &&
                            motion.lastAvailableWidth == layoutAvailableWidth
                        // Set after isReflow is computed, so the very first placement never
                        // animates.
                        motion.hasLaidOut = true
                        motion.lastAvailableWidth = layoutAvailableWidth

                        // ---- Pass 2: place resolved motion values. --------------------
                        placeables.forEachIndexed { index, placeable ->
                            placeChipGroupItem(
                                placeable = placeable,
                                item = motion.sync(
                                    key = itemKeys[index],
                                    target = positions[index],
                                    animate = isReflow,
                                    scope = motionScope,
                                ),
                                isRtl = isRtl,
                            )
                        }
                        // Identity comparison picks out whichever button was chosen as active; the
                        // other one gets a null target.
                        if (expandButton != null) {
                            placeChipGroupItem(
                                placeable = expandButton,
                                item = motion.sync(
                                    key = ChipGroupExpandButtonKey,
                                    target = if (activeButton === expandButton) buttonPosition else null,
                                    animate = isReflow,
                                    scope = motionScope,
                                ),
                                isRtl = isRtl,
                            )
                        }
                        if (collapseButton != null) {
                            placeChipGroupItem(
                                placeable = collapseButton,
                                item = motion.sync(
                                    key = ChipGroupCollapseButtonKey,
                                    target = if (activeButton === collapseButton) buttonPosition else null,
                                    animate = isReflow,
                                    scope = motionScope,
                                ),
                                isRtl = isRtl,
                            )
                        }
                        // Keep motion state for the current chips and, if present, the buttons.
                        motion.retain(
                            chipKeys = itemKeys,
                            hasButtons = expandButton != null,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Places one item at the motion's resolved position and applies its animated offset, alpha and
 * scale through a graphics layer.
 */
private fun Placeable.PlacementScope.placeChipGroupItem(
    placeable: Placeable,
    item: ChipGroupItemMotion,
    isRtl: Boolean,
) {
    // Items that motion reports as not placed are skipped entirely, so they are neither drawn nor
    // hit-tested.
    if (!item.isPlaced) return
    val target = item.position
    placeable.placeRelativeWithLayer(
        x = target.x,
        y = target.y,
    ) {
        val value = item.offset
        translationX = if (isRtl) -value.x else value.x
        translationY = value.y
        alpha = item.alpha
        scaleX = item.scale
        scaleY = item.scale
    }
}

/** How many rows [placeables] occupy when flowed into [maxWidth]. */
private fun flowRows(placeables: List<Placeable>, maxWidth: Int, hSpacing: Int): Int {
    // An empty group has zero rows, which can never exceed collapsedMaxRows.
    if (placeables.isEmpty()) return 0
    var rows = 1
    var x = 0
    for (p in placeables) {
        // Uses the same wrap rule as pass 1. Example: widths 100, 100, 100 with spacing 8 and
        // limit 250 give x = 108, then 216, and 216 + 100 > 250 wraps, giving 2 rows.
        if (x > 0 && x + p.width > maxWidth) {
            rows++
            x = 0
        }
        x += p.width + hSpacing
    }
    return rows
}

/** Remembers a [ChipGroupState]. */
@Composable
fun rememberChipGroupState(
    singleSelection: Boolean = false,
    selectionRequired: Boolean = false,
    initialSelection: Set<Int> = emptySet(),
    initialCollapsed: Boolean = false,
): ChipGroupState = remember(singleSelection, selectionRequired) {
    // The remember keys are only singleSelection and selectionRequired, so changing
    // initialSelection or initialCollapsed later does not recreate the state.
    ChipGroupState(
        singleSelection = singleSelection,
        selectionRequired = selectionRequired,
        initialSelection = initialSelection,
        initialCollapsed = initialCollapsed,
    )
}

// A stroked chevron, 16dp in size, drawn in a 16 × 16 viewport.
private fun chevronIcon(name: String, pathData: String): ImageVector =
    ImageVector.Builder(name, 16.dp, 16.dp, 16f, 16f).apply {
        // A stroke-only path with round caps and joins; addPathNodes parses the SVG-style path
        // string into path nodes.
        addPath(
            pathData = addPathNodes(pathData),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 0.933333f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }.build()
