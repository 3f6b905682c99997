/*
 * Keeps the floating bar's per-item hit areas, its selection and its animated geometry, and
 * derives from them the expansion overlay's rectangle and opacity. The lists items, itemBounds and
 * largeIconBounds share indices. Until initialized is set, geometry reads come from targets
 * instead of the Animatables. Horizontal positions are stored left to right and mirrored across
 * availableWidth when rtl is true.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import kotlin.math.max
import kotlin.math.min

/** Holds the navigation bar's retained layout and animation state. */
class FloatingNavigationBarState {
    /**
     * A null entry means that slot has no handle, so itemAt returns null for a hit there.
     */
    var items: List<FloatingNavigationItemHandle?> = emptyList()
    var itemBounds: List<Rect> = emptyList()
    var largeIconBounds: List<Rect?> by mutableStateOf(emptyList())
    var slideTarget: FloatingNavigationItemHandle? by mutableStateOf(null)
    var capsuleTargetWidth by mutableIntStateOf(0)
    var targets: FloatingNavigationBarTargets? by mutableStateOf(null)
    var initialized by mutableStateOf(false)
    var lastItemCount = -1
    var reorderPending = false
    var reorderToken by mutableIntStateOf(0)

    val reorderProgress = Animatable(1f, visibilityThreshold = 0.001f)
    val menuLeft = Animatable(0f, visibilityThreshold = 0.5f)
    val menuWidth = Animatable(0f, visibilityThreshold = 0.5f)
    val slotLeft = Animatable(0f, visibilityThreshold = 0.5f)
    val expansionScale =
        Animatable(FloatingNavigationBarDefaults.expansionHiddenScale, visibilityThreshold = 0.001f)
    var expansionStarted = false

    var capsuleRect = Rect.Zero
    var expansionSize = Size.Zero
    var slotTop = 0f
    var slotSize = 0f
    var availableWidth = 0
    var rtl = false

    fun itemAt(position: Offset): FloatingNavigationItemHandle? {
        // Items are checked in order, so where areas overlap the lowest index wins, and a point on
        // an edge counts as inside.
        for (index in itemBounds.indices) {
            val bounds = itemBounds[index]
            val expandedBounds = largeIconBounds.getOrNull(index)
            if (bounds.containsInclusive(position) || expandedBounds?.containsInclusive(position) == true) {
                return items.getOrNull(index)
            }
        }
        return null
    }

    /**
     * With no large-icon rect, indexOfFirst gives -1 and getOrNull turns that into null.
     */
    fun largeIconItem(): FloatingNavigationItemHandle? = items.getOrNull(largeIconBounds.indexOfFirst { it != null })

    /**
     * A pending slide target takes precedence over the item flagged selected.
     */
    fun currentSelection(): FloatingNavigationItemHandle? = slideTarget ?: items.firstOrNull { it?.selected == true }

    fun expansionRect(scale: Float): Rect {
        val size = expansionSize
        if (size.width <= 0f || size.height <= 0f) return Rect.Zero
        val slotCenterX = (if (initialized) slotLeft.value else targets?.slotLeft ?: 0f) + slotSize / 2f
        // Example: slotLeft 40 and slotSize 48 give a center of 64, which becomes 296 under rtl
        // with availableWidth 360.
        val centerX = if (rtl) availableWidth - slotCenterX else slotCenterX
        val centerY = slotTop + slotSize / 2f
        val halfWidth = size.width * scale / 2f
        val halfHeight = size.height * scale / 2f
        return Rect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight)
    }

    fun expansionOverlapRatio(): Float {
        val expanded = expansionRect(expansionScale.value)
        val area = expanded.width * expanded.height
        if (area <= 0f) return 0f
        val menuLeftValue = if (initialized) menuLeft.value else targets?.menuLeft ?: 0f
        val menuWidthValue = if (initialized) menuWidth.value else targets?.menuWidth ?: 0f
        // Mirrors the whole span, not just the left edge. For example, left 20, width 100 and
        // availableWidth 360 give 240.
        val mirroredMenuLeft = if (rtl) availableWidth - menuLeftValue - menuWidthValue else menuLeftValue
        val menu = Rect(mirroredMenuLeft, capsuleRect.top, mirroredMenuLeft + menuWidthValue, capsuleRect.bottom)
        val intersectionWidth = max(0f, min(expanded.right, menu.right) - max(expanded.left, menu.left))
        val intersectionHeight = max(0f, min(expanded.bottom, menu.bottom) - max(expanded.top, menu.top))
        // This is the fraction of the expansion's area covered by the menu band; a zero-size
        // expansion already returned 0 above instead of dividing by zero.
        return (intersectionWidth * intersectionHeight / area).coerceAtMost(1f)
    }

    fun expansionAlpha(): Float {
        val expanded = expansionRect(expansionScale.value)
        // A zero-area overlay is hidden, so its opacity is 0 without consulting the overlap curve.
        if (expanded.width * expanded.height <= 0f) return 0f
        return floatingNavigationExpansionAlpha(expansionOverlapRatio())
    }
}
