/*
 * Places the start and end accessory bars on screen and fades each one by how much it overlaps the
 * main menu bar. Callers must set the layout fields (capsuleRect, slotTop, slotSize,
 * availableWidth, rtl) before querying. accessoryRect gives a side's scaled, RTL-mirrored
 * rectangle, accessoryOverlapRatio intersects it with the menu's rectangle, and accessoryAlpha
 * turns that ratio into an alpha through floatingNavigationExpansionAlpha.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import kotlin.math.max
import kotlin.math.min

/**
 * 左右附属行动条的状态：位置、尺寸，以及按与主行动条的重叠计算的透明度。
 */
class FloatingAccessoryBarState(
    private val menu: FloatingNavigationBarState,
) {
    val start = FloatingAccessorySide(); val end = FloatingAccessorySide()
    /**
     * The slot lefts are animated, and the second argument sets their visibility threshold to 0.5.
     */
    val startLeft = Animatable(0f, 0.5f); val endLeft = Animatable(0f, 0.5f)
    /**
     * Until the menu state is initialized, its left edge and width are read from here.
     */
    internal var targets by mutableStateOf<FloatingAccessoryBarTargets?>(null)
    var capsuleRect = Rect.Zero; var slotTop = 0f; var slotSize = 0f; var availableWidth = 0; var rtl = false

    fun accessoryRect(side: FloatingAccessorySide, slotLeft: Float): Rect {
        val size = side.size; if (size.width <= 0f || size.height <= 0f) return Rect.Zero
        val logicalCenterX = slotLeft + slotSize / 2f
        // Mirrors the center in RTL: with availableWidth 400, slotLeft 20 and slotSize 40, the
        // logical center 40 becomes 360.
        val centerX = if (rtl) availableWidth - logicalCenterX else logicalCenterX
        val centerY = slotTop + slotSize / 2f; val scale = side.scale.value
        // The measured size is scaled about the slot center by the side's animated scale.
        val halfWidth = size.width * scale / 2f; val halfHeight = size.height * scale / 2f
        return Rect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight)
    }

    fun accessoryOverlapRatio(side: FloatingAccessorySide, slotLeft: Float): Float {
        val rect = accessoryRect(side, slotLeft); val area = (rect.right - rect.left) * (rect.bottom - rect.top)
        if (area <= 0f) return 0f
        // Uses the menu's animated values once it is initialized, otherwise the targets, and 0
        // when neither exists.
        val menuLeft = if (menu.initialized) menu.menuLeft.value.toFloat() else targets?.menuLeft ?: 0f
        val menuWidth = if (menu.initialized) menu.menuWidth.value.toFloat() else targets?.menuWidth ?: 0f
        val displayMenuLeft = if (rtl) availableWidth - menuLeft - menuWidth else menuLeft
        // The menu rectangle takes the capsule's vertical extent.
        val menuRect = Rect(displayMenuLeft, capsuleRect.top, displayMenuLeft + menuWidth, capsuleRect.bottom)
        val width = max(0f, min(rect.right, menuRect.right) - max(rect.left, menuRect.left))
        val height = max(0f, min(rect.bottom, menuRect.bottom) - max(rect.top, menuRect.top))
        // The intersection area is divided by the accessory's area and capped at 1; for a 40×40
        // accessory overlapped 10 wide at full height, the ratio is 400/1600 = 0.25.
        return min(1f, width * height / area)
    }

    fun accessoryAlpha(side: FloatingAccessorySide, slotLeft: Float): Float {
        val rect = accessoryRect(side, slotLeft); if ((rect.right - rect.left) * (rect.bottom - rect.top) <= 0f) return 0f
        return floatingNavigationExpansionAlpha(accessoryOverlapRatio(side, slotLeft))
    }
}
