/*
 * Measures and places a main list popup and, when one is open, a cascading submenu inside a host
 * layout that spans the incoming constraints. The child with layoutId "main" is measured within
 * the window margins and height limit, then positioned against the parent bounds by the popup
 * position provider. Its rect, gravity path, enter pivot and highlight band are written into the
 * shared geometry holder. If a "sub" child exists and the displayed item has a recorded anchor
 * row, the submenu is measured at the main width and placed using computeSubmenuGeometry. Window
 * coordinates become host-local ones by subtracting the host's position in the window.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.ListPopupLayoutInfo
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.basic.popupEnterPivot
import io.github.dortalor.coui.kmp.basic.popupGravityPathFor
import io.github.dortalor.coui.kmp.basic.popupListVerticalPadding

internal class CascadingListPopupMeasurePolicy(
    private val layoutInfo: ListPopupLayoutInfo,
    private val minWidth: Dp,
    private val maxHeight: Dp?,
    private val popupPositionProvider: PopupPositionProvider,
    private val layoutDirection: LayoutDirection,
    private val alignment: PopupPositionProvider.Align,
    private val geometryHolder: CascadeGeometryHolder,
    private val density: Density,
    private val compact: Boolean,
    private val hostPositionInWindow: MutableState<IntOffset>,
    private val mainSize: MutableState<IntSize>,
    private val parentBounds: MutableState<IntRect>,
    private val displayedItem: MutableState<DropdownItem?>,
    private val anchorRows: SnapshotStateMap<DropdownItem, IntRect>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val windowBounds = layoutInfo.windowBounds
        val popupMargin = layoutInfo.popupMargin
        val host = hostPositionInWindow.value

        // heightLimit never drops below the minimum popup height, so with a 100px window and a
        // 150px minimum the limit is 150px.
        val minPopupHeightPx = ListPopupDefaults.minPopupHeight.roundToPx()
        val heightLimit = windowBounds.height.coerceAtLeast(minPopupHeightPx)
        // Clamped at zero so that margins wider than the window cannot produce a negative max
        // width.
        val maxWidthLimit =
            (windowBounds.width - popupMargin.left - popupMargin.right).coerceAtLeast(0)

        // first throws if no child carries the "main" layoutId, so that child must always be
        // supplied.
        val mainMeasurable = measurables.first { it.layoutId == "main" }
        val mainPlaceable =
            mainMeasurable.measure(
                Constraints(
                    minWidth = minOf(minWidth.roundToPx(), maxWidthLimit),
                    maxWidth = maxWidthLimit,
                    minHeight = 0,
                    maxHeight = maxHeight?.roundToPx()?.coerceIn(minPopupHeightPx, heightLimit)
                        ?: heightLimit,
                ),
            )
        val mainRectSize = IntSize(mainPlaceable.width, mainPlaceable.height)
        // Writing only on change avoids invalidating readers of mainSize when the size is
        // unchanged.
        if (mainSize.value != mainRectSize) mainSize.value = mainRectSize

        val mainLeft =
            popupPositionProvider.calculatePosition(
                parentBounds.value,
                windowBounds,
                layoutDirection,
                mainRectSize,
                popupMargin,
                alignment,
            )
        val mainRect = IntRect(mainLeft, mainRectSize)
        // Stored relative to the host, so consumers can use it without knowing the host's window
        // offset.
        geometryHolder.mainRectLocal =
            Rect(
                left = (mainRect.left - host.x).toFloat(),
                top = (mainRect.top - host.y).toFloat(),
                right = (mainRect.right - host.x).toFloat(),
                bottom = (mainRect.bottom - host.y).toFloat(),
            )

        val gravityPath =
            popupGravityPathFor(parentBounds.value, mainRect.topLeft, mainRectSize, this@CascadingListPopupMeasurePolicy.density.density)
        geometryHolder.gravityPath = gravityPath

        val enterPivotFraction = popupEnterPivot(parentBounds.value, mainRect.topLeft, mainRectSize)
        if (geometryHolder.enterPivot != enterPivotFraction) {
            geometryHolder.enterPivot = enterPivotFraction
        }
        // This is null when no item is displayed or when its row bounds have not been recorded in
        // anchorRows.
        val displayedAnchor = displayedItem.value?.let(anchorRows::get)
        geometryHolder.setBand(
            compact,
            popupListVerticalPadding.roundToPx().toFloat(),
            displayedAnchor?.let {
                // The band is clipped to the part of the row inside the main popup. A row at top
                // 380 with height 60 in a 400px popup gives 20.
                minOf(it.height, mainRectSize.height - it.top).toFloat()
            } ?: 0f,
        )

        val subPlaceable =
            measurables
                .firstOrNull { it.layoutId == "sub" }
                ?.measure(
                    Constraints.fixedWidth(mainRectSize.width).copy(
                        maxHeight = (heightLimit - subMenuMinGapToTop.roundToPx()).coerceAtLeast(0),
                    ),
                )

        val newGeometry =
            if (subPlaceable != null && displayedAnchor != null) {
                // Anchor rows are stored relative to the main popup, so they are shifted into
                // window coordinates here.
                val anchorRectInWindow = displayedAnchor.translate(mainRect.left, mainRect.top)
                val geometry =
                    computeSubmenuGeometry(
                        main = mainRect,
                        anchorRow = anchorRectInWindow,
                        popupAnchor = parentBounds.value,
                        subSize = IntSize(subPlaceable.width, subPlaceable.height),
                        available = windowBounds,
                        compact = compact,
                        layoutDirection = layoutDirection,
                        verticalOverlap = mainSubMenuVerticalOverlap.roundToPx(),
                        horizontalOverlap = mainSubMenuHorizontalOverlap.roundToPx(),
                        minGap = subMenuMinGapToTop.roundToPx(),
                        listInset = popupListVerticalPadding.roundToPx(),
                    )
                // This is the window top minus the submenu top. With the window at 0 and the
                // submenu at 48, it is -48.
                geometryHolder.availableTopOffset =
                    (windowBounds.top - geometry.subRect.top).toFloat()
                geometry
            } else {
                null
            }
        // Set to null whenever the "sub" child or the anchor is missing, which also clears
        // subRectLocal and skips placing the submenu.
        geometryHolder.submenu = newGeometry
        val activeSubRect = geometryHolder.submenu?.subRect
        geometryHolder.subRectLocal =
            activeSubRect?.let {
                Rect(
                    left = (it.left - host.x).toFloat(),
                    top = (it.top - host.y).toFloat(),
                    right = (it.right - host.x).toFloat(),
                    bottom = (it.bottom - host.y).toFloat(),
                )
            }

        // The layout fills the incoming max constraints. Children are placed at host-local
        // offsets, and zIndex 1 draws the submenu above the main popup.
        return layout(constraints.maxWidth, constraints.maxHeight) {
            mainPlaceable.place(mainRect.left - host.x, mainRect.top - host.y)
            val geometry = geometryHolder.submenu
            if (subPlaceable != null && geometry != null) {
                subPlaceable.place(
                    geometry.subRect.left - host.x,
                    geometry.subRect.top - host.y,
                    zIndex = 1f,
                )
            }
        }
    }
}
