/*
 * Tracks the rows of a popup list and moves one shared highlight mask between them in response to
 * pointer events and external holds. Rows register themselves, and onPlaced stores an ordered
 * snapshot plus neutral vertical bands, which rowAt and isNeutral use for hit-testing. onDown,
 * onMoveTo, onUp and cancel update activeItem and attach or exit the mask. onLongPress marks a row
 * so that the next onUp skips its click. hold, release and handoff keep the mask on a row outside
 * a touch, and they act on the mask only once scope has been set.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope

internal class PopupListGestureHost {
    val items = mutableStateListOf<PopupListItemHandle>()
    var coordinates: LayoutCoordinates? = null
    var scope: CoroutineScope? = null
    val mask = PopupSharedMask()
    var width = 0f

    internal val maskPath = Path()

    var viewportMax: Int = Int.MAX_VALUE

    var isDynamicSelection: Boolean = true

    var maskCornerRadius = 0f
    var maskHorizontalMargin = 0f

    private var activeItem: PopupListItemHandle? = null
    private var longPressedItem: PopupListItemHandle? = null
    private var heldItem: PopupListItemHandle? = null

    private var pendingHandoff: PopupListItemHandle? = null
    private var pendingHandoffProgress = 0f

    var snappedHeight by mutableStateOf(Int.MAX_VALUE)

    fun onPlaced(rows: List<PopupListItemHandle>, neutral: List<Pair<Float, Float>>) {
        ordered = rows
        neutralBands = neutral
        // 有横向项时用混合过渡, 纯竖排菜单用普通弹簧.
        mask.travelSpec = if (rows.any { it.horizontal }) PopupMaskTravelSpringMixed else PopupMaskTravelSpring
        // 布局变化后按最新几何刷新掩罩; 退出动画期间不刷新.
        mask.target?.takeIf { !mask.exiting }?.let { mask.refresh(it.geometryOf()) }
        // 接力: 待接力的行已布局完成时, 以记下的进度闪现掩罩.
        val handoff = pendingHandoff
        val s = scope
        // The handoff waits until a later placement includes the row with positive height. For
        // example, top = bottom = 0 leaves it pending.
        if (handoff != null && s != null && handoff in rows && handoff.bottom > handoff.top) {
            pendingHandoff = null
            mask.flash(handoff, handoff.geometryOf(), pendingHandoffProgress, s)
        }
    }

    fun hold(handle: PopupListItemHandle) {
        heldItem = handle
        // heldItem is recorded even without a scope, but the mask is attached only when one
        // exists.
        mask.attach(handle, handle.geometryOf(), scope ?: return)
    }

    fun release(handle: PopupListItemHandle) {
        // A release from any handle other than the held one is ignored.
        if (heldItem != handle) return
        heldItem = null
        mask.exit(scope ?: return)
    }

    fun handoff(handle: PopupListItemHandle, progress: Float) {
        // Zero or negative progress records nothing, so no flash will happen.
        if (progress <= 0f) return
        pendingHandoff = handle
        pendingHandoffProgress = progress
    }

    fun register(handle: PopupListItemHandle) {
        // Duplicates are skipped, so each handle appears in items at most once.
        if (handle !in items) items += handle
    }

    fun unregister(handle: PopupListItemHandle) {
        items -= handle
        // The handle is also dropped from the snapshot, so hit-testing stops finding it before the
        // next onPlaced.
        ordered = ordered - handle
    }

    // 返回 onPlaced 时记下的行顺序快照.
    fun sortedItems(): List<PopupListItemHandle> = ordered

    private var ordered: List<PopupListItemHandle> = emptyList()
    private var neutralBands: List<Pair<Float, Float>> = emptyList()

    private fun PopupListItemHandle.geometryOf(): MaskGeometry =
        popupMaskGeometry(this, width, maskHorizontalMargin, maskCornerRadius)

    /**
     * The first match in placement order wins. For cells sharing a y band, the x coordinate
     * decides.
     */
    fun rowAt(x: Float, y: Float): PopupListItemHandle? = ordered.firstOrNull { it.contains(x, y) }
    /**
     * Bands are half-open, so y equal to a band's bottom is outside that band.
     */
    private fun isNeutral(y: Float): Boolean = neutralBands.any { (top, bottom) -> y >= top && y < bottom }

    fun onDown(x: Float, y: Float, scope: CoroutineScope): PopupListItemHandle? {
        longPressedItem = null
        val h = rowAt(x, y) ?: return null
        activeItem = h
        // A disabled row still becomes active and is returned, but it gets no highlight.
        if (h.enabled) mask.attach(h, h.geometryOf(), scope)
        return h
    }

    fun onMoveTo(x: Float, y: Float, scope: CoroutineScope): Boolean {
        val h = rowAt(x, y)
        if (h == null) {
            // A pointer in a neutral gap keeps the current row active. Anywhere else outside a
            // row, the highlight is cancelled.
            if (!isNeutral(y)) cancel(scope)
            return false
        }
        if (h === activeItem) return false

        activeItem = h
        return if (h.enabled) {
            mask.attach(h, h.geometryOf(), scope)
            true
        } else {
            // The mask follows onto a disabled row only if it is already showing and not exiting.
            // It never starts there.
            if (mask.target != null && !mask.exiting) {
                mask.attach(h, h.geometryOf(), scope)
            }
            false
        }
    }

    fun cancel(scope: CoroutineScope) {
        activeItem = null
        mask.exit(scope)
    }

    fun yield(scope: CoroutineScope) {
        activeItem = null
        // A mask resting on the held row survives the yield.
        if (mask.target != heldItem) mask.exit(scope)
    }

    /**
     * 手指抬起: 清空当前项并收起高亮, 再触发该项的点击.
     * 若该项已在按住期间触发过长按, 则不再触发点击.
     */
    fun onUp(scope: CoroutineScope) {
        val click = activeItem
        val pressed = longPressedItem
        activeItem = null
        longPressedItem = null
        mask.exit(scope)
        if (click != null && click.enabled && click !== pressed) click.onClick.invoke()
    }

    /**
     * 长按一项: 仅当它是当前项, 可用且设置了 onLongClick 时,
     * 记为已长按, 收起高亮并触发长按动作, 返回 true.
     */
    fun onLongPress(row: PopupListItemHandle, scope: CoroutineScope): Boolean {
        val onLongClick = row.onLongClick
        if (activeItem !== row || !row.enabled || onLongClick == null) return false
        // activeItem 保持不变, 由 onUp 的 `click !== pressed` 跳过点击.
        longPressedItem = row
        mask.exit(scope)
        onLongClick()
        return true
    }

    fun active(): PopupListItemHandle? = activeItem

    /**
     * A horizontal row leaving composition drops its cells as active, held or pending rows and
     * takes the highlight off them.
     */
    fun clearHorizontalRow(cells: List<PopupListItemHandle>) {
        if (activeItem in cells) activeItem = null
        if (heldItem in cells) heldItem = null
        if (pendingHandoff in cells) pendingHandoff = null
        // The mask is cleared only when a scope has been set.
        if (mask.target in cells) scope?.let { mask.exit(it) }
    }

    fun isInsideList(x: Float, y: Float): Boolean {
        // The negated check also rejects NaN. x must lie in [0, width).
        if (!(x >= 0f && x < width)) return false
        return rowAt(x, y) != null || isNeutral(y)
    }

    /**
     * Recomputed on every read by scanning all registered items.
     */
    val hasIcon: Boolean get() = items.any { it.hasIcon }
    val hasSubmenu: Boolean get() = items.any { it.hasSubmenu }
}
