/*
 * Modifier node that moves its child by the overscroll offsets of a COUIOverscrollEffect, through
 * a clipped graphics layer, and ties the effect's callbacks to its own lifetime. On attach it sets
 * the callbacks the effect uses to launch animations in the node's coroutine scope, to read
 * pull-to-refresh and overscroll state from composition locals, to request a new placement and to
 * play an edge haptic. On detach it clears them and resets the effect. Measure recomputes the
 * vertical and horizontal scroll ranges in pixels from the window container size, but only when
 * density or window info has changed.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidatePlacement
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize

import io.github.dortalor.coui.kmp.basic.LocalPullToRefreshState

import kotlinx.coroutines.launch

import kotlin.math.round

/**
 * 让 [COUIOverscrollEffect.offsetX]/[offsetY] 反映到布局：
 * - `translationX/Y`：本帧位移，经 [placeWithLayer] 的 graphicsLayer 施加
 * - `clip = true`：位移后的内容以本 node 的 bounds 裁剪
 *
 * 也承载 per-instance 接线
 * （`launchAnimation` / `getPullToRefreshState` / `getOverScrollState` /
 * `invalidateNodePlacement` / 边界触感的 `performScrollEdgeHaptic`）。
 */
internal class COUIOverscrollEffectNode(val effect: COUIOverscrollEffect) :
    Modifier.Node(), CompositionLocalConsumerModifierNode, LayoutModifierNode {

    /**
     * measure runs every pass, so the range is recomputed only when density, window info or
     * window container size changes.
     */
    private var cachedDensity: Density? = null
    private var cachedWindowInfo: WindowInfo? = null
    private var cachedContainerDpSize: DpSize? = null

    override fun onAttach() {
        super.onAttach()
        // Fills the ranges on attach so they exist before the first measure.
        updateScrollRange()
        // node 挂上树时绑定回调
        effect.launchAnimation = { block -> coroutineScope.launch(block = block) }
        effect.getPullToRefreshState = { currentValueOf(LocalPullToRefreshState) }
        effect.getOverScrollState = { currentValueOf(LocalOverScrollState) }
        // Offsets are read inside the placement block, so a new offset needs only a re-placement,
        // not a re-measure.
        effect.invalidateNodePlacement = { invalidatePlacement() }
        // The isAttached check stops currentValueOf from being called once the node has left the
        // tree.
        effect.performEdgeHaptic = { if (isAttached) performScrollEdgeHaptic(this) }
    }

    override fun onDetach() {
        super.onDetach()
        effect.launchAnimation = null
        effect.getPullToRefreshState = null
        effect.getOverScrollState = null
        effect.invalidateNodePlacement = null
        effect.performEdgeHaptic = null
        effect.resetAll()
    }

    private fun updateScrollRange() {
        val density = currentValueOf(LocalDensity)
        val windowInfo = currentValueOf(LocalWindowInfo)
        val containerDpSize = windowInfo.containerDpSize
        // Density, WindowInfo and size are compared by equality, so a resize changes
        // containerDpSize and both ranges are rewritten.
        if (density == cachedDensity && windowInfo == cachedWindowInfo &&
            containerDpSize == cachedContainerDpSize
        ) return
        cachedDensity = density
        cachedWindowInfo = windowInfo
        cachedContainerDpSize = containerDpSize
        with(density) {
            // Height sets the vertical range and width the horizontal one, e.g. 800 dp at density
            // 2 gives 1600 px.
            effect.scrollRangeV = windowInfo.containerDpSize.height.toPx()
            effect.scrollRangeH = windowInfo.containerDpSize.width.toPx()
        }
    }

    override fun MeasureScope.measure(
        measurable: Measurable, constraints: Constraints
    ): MeasureResult {
        updateScrollRange()
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) {
            placeable.placeWithLayer(0, 0) {
                // rint 取整位移
                translationX = round(effect.offsetX)
                translationY = round(effect.offsetY)
                clip = true
            }
        }
    }
}

/** Edge haptic of the overscroll, played through the view that hosts [node]. */
private fun performScrollEdgeHaptic(node: COUIOverscrollEffectNode) {
    performCouiHaptic(node.currentValueOf(LocalView), CouiHapticEffect.ScrollEdge)
}
