package io.github.dortalor.coui.kmp.preference

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Positions the popup above the anchor with [marginPx] of spacing, horizontally centered on
 * it and clamped inside the window horizontally and to the top edge.
 */
internal class AboveAnchorPositionProvider(private val marginPx: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Example: anchor left 100, width 40, popup width 80 gives 100 + (40 - 80) / 2 = 80.
        val centeredX = anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2
        val aboveY = anchorBounds.top - popupContentSize.height - marginPx
        // The upper bound is floored at 0 so coerceIn never gets max below min; a popup wider than
        // the window sits at x = 0.
        val x = centeredX.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        // Only the top edge is clamped, so near the top the popup can overlap the anchor.
        val y = aboveY.coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
