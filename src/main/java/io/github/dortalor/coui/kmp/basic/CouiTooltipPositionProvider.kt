/*
 * Popup position provider that computes tooltip placement from a shared TooltipLayoutState. Each
 * calculatePosition call records the anchor bounds and window size into the state, picks a side,
 * hands the geometry to calculateTooltipPlacement, stores the resulting placement back in the
 * state for other readers, and returns that placement's position.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class CouiTooltipPositionProvider(
    private val layoutState: TooltipLayoutState,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Each state field is assigned only when it differs, so an unchanged pass leaves the state
        // untouched.
        if (layoutState.anchorBounds != anchorBounds) {
            layoutState.anchorBounds = anchorBounds
        }
        if (layoutState.viewport != windowSize) {
            layoutState.viewport = windowSize
        }
        // A stored fallbackSide overrides the side derived from position and layout direction.
        val requestedSide = layoutState.fallbackSide
            ?: layoutState.position.toTooltipSide(layoutDirection)
        val anchorSpacing = layoutState.anchorSpacing(anchorBounds)
        val placement = calculateTooltipPlacement(
            anchor = anchorBounds,
            viewport = windowSize,
            windowSize = popupContentSize,
            requested = requestedSide,
            metrics = layoutState.metrics,
            showArrow = layoutState.showArrow,
            offset = layoutState.offset,
            arrowFollowsOffset = layoutState.arrowFollowsOffset,
            layoutDirection = layoutDirection,
            spacing = anchorSpacing,
        )
        if (layoutState.placement != placement) {
            layoutState.placement = placement
        }
        return placement.position
    }
}
