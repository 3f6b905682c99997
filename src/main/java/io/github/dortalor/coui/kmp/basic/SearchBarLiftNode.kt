/*
 * Layout modifier node that slides its content vertically toward the window y given by targetTop.
 * Progress runs from 0 when collapsed to 1 when expanded, and it scales the gap between the
 * content's window y and that target. SearchBarLiftElement calls update with new values. A change
 * to expanded animates progress on the node's coroutineScope. Global positioning triggers a new
 * placement when the content moves while lifted.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.invalidatePlacement
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch

internal class SearchBarLiftNode(
    private var expanded: Boolean,
    private var targetTop: Dp,
) : Modifier.Node(), LayoutModifierNode, GlobalPositionAwareModifierNode {
    private val progress = Animatable(if (expanded) 1f else 0f)

    // 最近一次放置时记录的窗口坐标 y，尚未放置时为 NaN。
    private var restingTop = Float.NaN

    override fun onAttach() {
        // 挂载时把进度立即置为与 expanded 一致的值。
        coroutineScope.launch { progress.snapTo(if (expanded) 1f else 0f) }
    }

    fun update(expanded: Boolean, targetTop: Dp) {
        if (this.targetTop != targetTop) {
            this.targetTop = targetTop
            // Only an attached node can invalidate placement. A detached node reads the new value
            // at its next measure.
            if (isAttached) invalidatePlacement()
        }
        if (this.expanded != expanded) {
            this.expanded = expanded
            if (isAttached) {
                // 展开状态改变：重新放置，并把进度动画到新的目标值。
                invalidatePlacement()
                coroutineScope.launch {
                    progress.animateTo(
                        targetValue = if (expanded) 1f else 0f,
                        animationSpec = SearchBarDefaults.liftAnimationSpec,
                    )
                }
            }
        }
    }

    override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        val targetTopPx = targetTop.toPx()
        return layout(placeable.width, placeable.height) {
            // 平移量 = (目标位置 − 当前窗口位置) × 进度。
            // coordinates 可能尚未产生，此时以目标位置为基线（平移为 0）。
            val currentTop = coordinates?.positionInWindow()?.y ?: targetTopPx
            restingTop = currentTop
            placeable.placeWithLayer(0, 0) {
                // The layer block reads progress.value, so the offset follows the running
                // animation. Example: targetTop 56 dp at density 2 is 112 px. With content resting
                // at y 400 and progress 0.5, the offset is (112 − 400) × 0.5 = −144 px, which
                // moves it up.
                translationY = (targetTopPx - currentTop) * progress.value
            }
        }
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        // 进度不为 0 且窗口位置与上次放置时不同，则重新放置。
        if (progress.value == 0f) return
        val position = coordinates.positionInWindow()
        // The check compares against restingTop from the last placement. While restingTop is still
        // NaN, the comparison always differs, so the first positioning also invalidates.
        if (position.y != restingTop) invalidatePlacement()
    }
}
