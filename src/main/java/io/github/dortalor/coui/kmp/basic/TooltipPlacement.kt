package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntOffset

/**
 * Result of tooltip placement: the tooltip's position, the side it ended up on, the arrow direction (if any),
 * the arrow offset within the tooltip, and the bubble's transform pivot.
 */
internal data class TooltipPlacement(
    val position: IntOffset,
    val side: TooltipSide,
    val arrow: TooltipArrowDirection?,
    val arrowTopLeft: Offset,
    val pivot: TransformOrigin,
)
