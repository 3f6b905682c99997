package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.basic.PopupPositionProvider

/** Design defaults for COUI navigation-bar popup menu overflow panels. */
object NavigationPopupMenuDefaults {
    /** COUI popup menu item vertical padding. */
    val itemVerticalPadding: Dp = 12.dp

    /** COUI popup menu item horizontal padding. */
    val itemHorizontalPadding: Dp = 16.dp

    /** COUI popup menu panel minimum width. */
    val minWidth: Dp = 208.dp

    /** COUI popup menu panel maximum height. */
    val maxHeight: Dp = 324.dp

    /** Horizontal margin from the popup window edge. */
    val horizontalMargin: Dp = 16.dp

    /** Vertical margin from the popup window edge. */
    val verticalMargin: Dp = 8.dp

    /** Popup menu placement that aligns the popup's trailing edge with the anchor's trailing edge. */
    val positionProvider: PopupPositionProvider = object : PopupPositionProvider {
        override val margins: PaddingValues =
            PaddingValues(horizontal = horizontalMargin, vertical = verticalMargin)

        override fun calculatePosition(
            anchorBounds: IntRect,
            windowBounds: IntRect,
            layoutDirection: LayoutDirection,
            popupContentSize: IntSize,
            popupMargin: IntRect,
            alignment: PopupPositionProvider.Align,
        ): IntOffset {
            val popupWidth = popupContentSize.width
            val popupHeight = popupContentSize.height

            // Clamped to the window horizontally. maxOf keeps the range non-empty when the popup
            // is wider than the window, which would otherwise make coerceIn throw; x then falls to
            // the window's left edge.
            val x = (
                if (layoutDirection == LayoutDirection.Ltr) {
                    // Trailing edges align: anchor right 400, right margin 16 and width 208 give x
                    // = 176.
                    anchorBounds.right - popupMargin.right - popupWidth
                } else {
                    anchorBounds.left + popupMargin.left
                }
                ).coerceIn(windowBounds.left, maxOf(windowBounds.left, windowBounds.right - popupWidth))

            val belowY = anchorBounds.bottom + popupMargin.bottom
            val aboveY = anchorBounds.top - popupMargin.top - popupHeight
            // Below the anchor comes first, then above. If neither fits, the bottom is pinned to
            // the window bottom, or the top to the window top when the popup is taller than the
            // window.
            val y = when {
                belowY + popupHeight <= windowBounds.bottom -> belowY
                aboveY >= windowBounds.top -> aboveY
                else -> maxOf(windowBounds.top, windowBounds.bottom - popupHeight)
            }

            return IntOffset(x, y)
        }
    }

}
