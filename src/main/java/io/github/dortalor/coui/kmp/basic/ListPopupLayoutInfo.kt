package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntRect

/**
 * Placement data of a list popup, as computed by [rememberListPopupLayoutInfo]: the window area
 * the popup may use, its margins in pixels, its transform origins and which side of the anchor
 * it opens on.
 */
@Immutable
class ListPopupLayoutInfo(
    val windowBounds: IntRect,
    val popupMargin: IntRect,
    val transformOrigin: TransformOrigin,
    val localTransformOrigin: TransformOrigin,
    val popupLayoutPosition: PopupLayoutPosition,
)
