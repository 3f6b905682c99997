/*
 * Measures every child at its natural size, keys each one by its entry or by the overflow key, and
 * works out how many live items fit beside the overflow button. The resulting target key list goes
 * to the shared animator. When the animator is idle, its committed keys are placed in one row.
 * Otherwise layoutChange positions each child with a scale and gap interpolated by role. Each
 * placement block writes the items past the shown count into the holder. Intrinsic queries repeat
 * the count with unbounded width and report the full natural row.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import kotlin.math.ceil
import kotlin.math.roundToInt

// ============ 分组 MeasurePolicy ============

/**
 * 分组胶囊的 measure/layout：按可用宽度决定显示项数（其余收进溢出菜单），
 * 由 [FloatingToolbarItemsAnimator] 驱动逐项缩放 / 间距补间。
 */
internal class FloatingToolbarGroupMeasurePolicy(
    private val entries: List<FloatingToolbarItemEntry>,
    private val liveKeys: List<Any>,
    private val items: List<FloatingToolbarItem>,
    private val animator: FloatingToolbarItemsAnimator,
    private val holder: FloatingToolbarOverflowHolder,
    private val toolbarWidth: Int,
    private val animate: Boolean,
) : MeasurePolicy {

    /** 节点 [index] 的身份：< entries 为真项，否则溢出菜单。 */
    private fun keyAt(index: Int): Any =
        if (index < entries.size) entries[index].key else FloatingToolbarOverflowKey

    /**
     * Children are expected in entries order followed by the overflow node, because keyAt maps any
     * index at or past entries.size to the overflow key.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val spacing = FloatingToolbarDefaults.itemSpacing.roundToPx()
        // Inner padding applies only when there are two or more live keys, so a single item has
        // zero inset on both sides.
        val inset = if (liveKeys.size > 1) FloatingToolbarDefaults.capsuleInnerPadding.roundToPx() else 0
        // 每个子节点以无约束测量，按身份索引。
        val placeables = HashMap<Any, Placeable>(measurables.size)
        // Empty Constraints() give every child its natural size; two children mapping to the same
        // key leave only the later placeable.
        measurables.forEachIndexed { i, measurable ->
            placeables[keyAt(i)] = measurable.measure(Constraints())
        }
        // This is zero when no child maps to the overflow key.
        val overflowWidth = placeables[FloatingToolbarOverflowKey]?.width ?: 0
        // 无界宽度时视为可容纳全部项。
        val available = if (constraints.hasBoundedWidth) {
            (constraints.maxWidth - inset * 2).toLong()
        } else {
            Long.MAX_VALUE / 4
        }
        // Widths follow liveKeys order, and a live key with no measured child counts as width 0.
        val widths = IntArray(liveKeys.size) { placeables[liveKeys[it]]?.width ?: 0 }
        val shown = floatingToolbarShownCount(
            widths, overflowWidth, spacing, available, FloatingToolbarDefaults.maxVisibleItems,
        )
        // Example: with 5 live keys and shown = 3, target is the first 3 keys plus the overflow
        // key, and hidden is items[3..5), taken by the same index as liveKeys.
        val overflowShown = shown < liveKeys.size
        val target = if (overflowShown) liveKeys.subList(0, shown) + FloatingToolbarOverflowKey else liveKeys
        val hidden = if (overflowShown) items.subList(shown, items.size).toList() else emptyList()

        // Adds the inset on both sides, the child widths and one spacing per gap. With widths 40,
        // 40 and 40, spacing 8 and inset 4, the result is 8 + 120 + 16 = 144.
        fun widthOf(keys: List<Any>, keysInset: Int): Int {
            if (keys.isEmpty()) return 0
            return keysInset * 2 + keys.sumOf { placeables[it]?.width ?: 0 } + (keys.size - 1) * spacing
        }

        // The third argument is true when the target row is at least as wide as the committed row.
        animator.update(
            target,
            inset,
            widthOf(target, inset) >= widthOf(animator.committed, animator.committedInset),
            toolbarWidth,
            animate,
        )
        // Height covers the capsule minimum and the tallest measured child, including children
        // that are not placed.
        val height = maxOf(
            FloatingToolbarDefaults.capsuleHeight.roundToPx(),
            placeables.values.maxOfOrNull { it.height } ?: 0,
        )
        // idle：直接按已提交的 keys 顺序排布。
        if (animator.phaseNow == 0) {
            // Committed keys without a child in this pass are dropped, so getValue below cannot
            // throw.
            val keys = animator.committed.filter { placeables.containsKey(it) }
            val keysInset = animator.committedInset
            return layout(widthOf(keys, keysInset).coerceAtMost(constraints.maxWidth), height) {
                // The holder is written inside the placement block, so it changes only when
                // placement runs.
                holder.hiddenItems = hidden
                var x = keysInset
                keys.forEach { key ->
                    val placeable = placeables.getValue(key)
                    placeable.placeRelative(x, (height - placeable.height) / 2)
                    x += placeable.width + spacing
                }
            }
        }
        // Any phase other than 0 is laid out per item from the animator's animating list.
        return layoutChange(placeables, spacing, height, constraints, hidden)
    }

    /** 变更过程中的逐项布局：按角色（保留 / 入场 / 退场）计算缩放与间距。 */
    private fun MeasureScope.layoutChange(
        placeables: Map<Any, Placeable>,
        spacing: Int,
        height: Int,
        constraints: Constraints,
        hidden: List<FloatingToolbarItem>,
    ): MeasureResult {
        val keys = animator.animating
        val count = keys.size
        if (count == 0) {
            // With nothing animating, the group takes zero width but still publishes the hidden
            // items.
            return layout(0, height) {
                holder.hiddenItems = hidden
            }
        }
        // Only phase 2 reads progress, and other non-idle phases are laid out at progress 0.
        val running = animator.phaseNow == 2
        val progress = if (running) animator.progress.value else 0f
        val clamped = progress.coerceIn(0f, 1f)
        // The gap scale is signed: positive while gaps enlarge and negative while they shrink.
        // With spacing 8 and a scale of 0.5, the gap is 12 when enlarging and 4 when shrinking.
        val gapScale = (if (animator.gapEnlarging) 1f else -1f) * animator.gapScale.value
        val gap = spacing * (gapScale + 1f)
        // The inset is interpolated by clamped progress, so going from 0 to 8 at 0.5 gives 4.
        val inset = if (running) {
            (animator.insetFrom + (animator.insetTo - animator.insetFrom) * clamped).roundToInt()
        } else {
            animator.insetFrom
        }
        val xs = FloatArray(count)
        val scales = FloatArray(count)
        // The start shifts left by half the extra gap across idleCount - 1 gaps. With inset 4,
        // spacing 8, gapScale 0.5 and idleCount 3, the start is 4 - 8 * 0.5 * 2 / 2 = 0.
        var x = inset - spacing * gapScale * (animator.idleCount - 1) / 2f
        for (index in 0 until count) {
            val key = keys[index]
            val width = placeables[key]?.width ?: 0
            // Role 0 keeps an item at full scale and role 1 grows it with progress; any other role
            // shrinks it. A missing role counts as 0.
            val role = animator.roles[key] ?: 0
            val scale: Float
            val state: Float
            if (!running) {
                state = 1f
                scale = if (role == 1) 0f else 1f
            } else if (role == 0) {
                state = 1f
                scale = 1f
            } else {
                // State uses raw progress, so overshoot can push it below 0. Scale is floored at
                // 0, but the negative state still drives the gaps below.
                state = if (role == 1) progress else 1f - progress
                scale = maxOf(0f, state)
            }
            var leftGap = scale * gap / 2f
            var rightGap = leftGap
            if (state < 0f) {
                // A negative state makes both gaps negative, five times the state times the gap,
                // which pulls the neighbours inward.
                leftGap = 5f * state * gap
                rightGap = leftGap
            }
            // 首尾入场 / 退场项的外侧间距随进度收放。
            when (key) {
                // Edge items scale one outer gap: appearing edges by 1 - clamped and disappearing
                // edges by clamped.
                animator.appearingFirst -> leftGap *= 1f - clamped
                animator.disappearingFirst -> leftGap *= clamped
                animator.appearingLast -> rightGap *= 1f - clamped
                animator.disappearingLast -> rightGap *= clamped
            }
            x += leftGap
            if (index == 0) {
                // The first item's left gap is cancelled, so the row starts exactly at the inset.
                x -= leftGap
            }
            // The item is offset by half of its shrink so that scaling about its centre keeps it
            // centred. For example, width 40 at scale 0.5 gives x - 10.
            var viewX = x - width * (1f - scale) / 2f
            x += width * scale + rightGap
            if (index == count - 1 && state < 0f) {
                // A last item with negative state is shifted by its own negative right gap.
                viewX += rightGap
            }
            xs[index] = viewX
            scales[index] = scale
        }
        val firstWidth = placeables[keys[0]]?.width ?: 0
        val lastWidth = placeables[keys[count - 1]]?.width ?: 0
        val lastScale = scales[count - 1]
        // left is the visual left edge of the first item minus the inset, and the placement below
        // subtracts it so the row starts at 0.
        val left = xs[0] + firstWidth * maxOf(0f, 1f - scales[0]) / 2f - inset
        // At scale 0 both branches give the item's centre.
        val right = if (lastScale <= 0f) {
            xs[count - 1] + lastWidth * (1f - lastScale) / 2f + inset
        } else {
            xs[count - 1] + lastWidth - lastWidth * (1f - lastScale) / 2f + inset
        }
        // ceil keeps a fractional extent from being cut off, and the result is clamped into
        // 0..maxWidth.
        val width = ceil(right - left).toInt().coerceIn(0, constraints.maxWidth)
        return layout(width, height) {
            holder.hiddenItems = hidden
            for (index in 0 until count) {
                val placeable = placeables[keys[index]] ?: continue
                val scale = scales[index]
                placeable.placeRelativeWithLayer(
                    (xs[index] - left).roundToInt(),
                    (height - placeable.height) / 2,
                ) {
                    scaleX = scale
                    scaleY = scale
                    // Alpha follows scale and is clamped to 0..1, so collapsed items are
                    // invisible.
                    alpha = scale.coerceIn(0f, 1f)
                }
            }
        }
    }

    private fun IntrinsicMeasureScope.naturalWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int {
        val spacing = FloatingToolbarDefaults.itemSpacing.roundToPx()
        val inset = if (liveKeys.size > 1) FloatingToolbarDefaults.capsuleInnerPadding.roundToPx() else 0
        val widths = IntArray(liveKeys.size) { measurables.getOrNull(it)?.maxIntrinsicWidth(height) ?: 0 }
        // The last measurable is treated as the overflow button.
        val overflowWidth = measurables.lastOrNull()?.maxIntrinsicWidth(height) ?: 0
        val shown = floatingToolbarShownCount(
            widths, overflowWidth, spacing, Long.MAX_VALUE / 4, FloatingToolbarDefaults.maxVisibleItems,
        )
        var content = 0
        for (index in 0 until shown) {
            content += widths[index]
        }
        var count = shown
        // 有隐藏项时计入溢出按钮。
        if (shown < liveKeys.size) {
            content += overflowWidth
            count++
        }
        if (count == 0) return 0
        // Example: two shown widths of 40 plus an overflow of 24, with spacing 8 and inset 4, give
        // 2 * 8 + 104 + 8 = 128.
        return (count - 1) * spacing + content + inset * 2
    }

    private fun IntrinsicMeasureScope.naturalHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int =
        maxOf(
            FloatingToolbarDefaults.capsuleHeight.roundToPx(),
            measurables.maxOfOrNull { it.maxIntrinsicHeight(width) } ?: 0,
        )

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int =
        naturalWidth(measurables, height)

    /**
     * Min and max both return the natural width, so the row never reports a narrower compressible
     * size.
     */
    override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int =
        naturalWidth(measurables, height)

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int =
        naturalHeight(measurables, width)

    override fun IntrinsicMeasureScope.minIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int =
        naturalHeight(measurables, width)
}
