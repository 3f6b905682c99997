/*
 * Tooltip scope carrying the positioning and both states, resolving the anchor's LayoutCoordinates
 * by calling the supplied lambda on each request.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.layout.LayoutCoordinates

internal class CouiTooltipScopeImpl(
    override val positioning: TooltipAnchorPosition,
    val layoutState: TooltipLayoutState,
    val state: TooltipState,
    private val anchorBounds: () -> LayoutCoordinates?,
) : TooltipScope {
    override fun obtainAnchorBounds(): LayoutCoordinates? =
        anchorBounds()
}
