/*
 * Pairs a tooltip anchor type with layout coordinates, which start as null and can be reassigned
 * within the module.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.layout.LayoutCoordinates

class TooltipAnchorContainer(
    val type: TooltipAnchorType,
) {
    internal var coordinates: LayoutCoordinates? = null
}
