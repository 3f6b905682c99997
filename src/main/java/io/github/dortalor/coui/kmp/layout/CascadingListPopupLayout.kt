package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.popupCornerRadius
import kotlin.math.max
import kotlin.math.min

private const val COMPACT_MAIN_CONTENT_ALPHA = 0.3f
private const val DEFAULT_MAIN_CONTENT_ALPHA = 0.7f
private const val GROUP_MIN_ITEMS = 3
private const val MAIN_AREA_DISMISS_DELAY_MILLIS = 500L
private const val MAIN_MENU_SHRINK_RATIO = 0.9f
private const val SLOT_MAIN = "main"
private const val SLOT_SUB = "sub"
private const val SUB_MENU_BLUR_VISIBILITY_MIN_ALPHA = 0.1f

private var deeperChildrenWarned = false

val CascadingPopupCornerRadius = popupCornerRadius
val MainSubMenuVerticalOverlap = 14.dp
val MainSubMenuHorizontalOverlap = 14.dp
val SubMenuMinGapToTop = 12.dp

/** Critically damped spring used by the submenu transitions. */
private val SubMenuSpring: SpringSpec<Float> =
    17.95196f.let { spring(dampingRatio = 1f, stiffness = it * it, visibilityThreshold = 0.0005f) }

fun computeSubmenuGeometry(
    main: IntRect,
    anchorRow: IntRect,
    popupAnchor: IntRect,
    subSize: IntSize,
    available: IntRect,
    compact: Boolean,
    layoutDirection: LayoutDirection,
    verticalOverlap: Int,
    horizontalOverlap: Int,
    minGap: Int,
    listInset: Int,
): SubmenuGeometry {
    // Both scaled sizes truncate toward zero. For example, a 200 x 300 main menu shrinks to 180 x
    // 270.
    val scaledWidth = (main.width * MAIN_MENU_SHRINK_RATIO).toInt()
    val scaledHeight = (main.height * MAIN_MENU_SHRINK_RATIO).toInt()

    if (compact) {
        // Bottom sheet: the main menu shrinks in place and the submenu is stacked over it,
        // starting just above the clicked row.
        val scaledLeft =
            when {
                // A 1 px tolerance keeps a rounding difference from snapping a centred anchor to a
                // side edge.
                popupAnchor.center.x < main.center.x - 1 -> 0
                popupAnchor.center.x > main.center.x + 1 -> main.width - scaledWidth
                else -> (main.width - scaledWidth) / 2
            }
        val scaledLiftedTop =
            if (main.top + minGap + subSize.height < available.bottom) {
                0
            } else {
                // This is zero or negative. It lifts the shrunk menu just enough that the submenu
                // plus minGap ends above available.bottom.
                available.bottom - subSize.height - minGap - main.top
            }
        val scaledLeftPx = main.left + scaledLeft
        val scaledTopPx = main.top + scaledLiftedTop
        val rowRatioY =
            if (main.height > 0) {
                // A zero-height main menu uses ratio 1, which avoids dividing by zero.
                scaledHeight.toFloat() / main.height.toFloat()
            } else {
                1f
            }
        // This maps the row into the shrunk menu. With main.top 100, row top 200 and ratio 0.9,
        // the result is 100 + 100 * 0.9 = 190.
        val rowTopInScaled = (scaledTopPx + (anchorRow.top - main.top) * rowRatioY).toInt()
        val subTop =
            if (rowTopInScaled - verticalOverlap + subSize.height < available.bottom) {
                rowTopInScaled - verticalOverlap
            } else {
                available.bottom - subSize.height
            }
        val subRect = IntRect(main.left, subTop, main.left + subSize.width, subTop + subSize.height)
        val contentHorizontalOrigin =
            when {
                // The content scales from whichever edge the shrunk menu stayed flush with, or
                // from its centre.
                main.left == scaledLeftPx -> 0f
                main.right == scaledLeftPx + scaledWidth -> 1f
                else -> 0.5f
            }
        // The main menu offset is zero or negative, but the max never lets it move above
        // available.top.
        return SubmenuGeometry(
            true,
            subRect,
            TransformOrigin(contentHorizontalOrigin, 0f),
            scaledWidth.toFloat() / main.width.coerceAtLeast(1),
            max(
                (available.top - main.top).toFloat(),
                if (main.top + minGap <= subTop) {
                    0f
                } else {
                    (subTop - minGap - main.top).toFloat()
                },
            ),
            COMPACT_MAIN_CONTENT_ALPHA,
            (anchorRow.top - subTop - listInset).toFloat(),
            listInset.toFloat(),
            min(anchorRow.height, main.bottom - anchorRow.top),
            TransformOrigin.Center,
            (anchorRow.top - main.top).toFloat(),
        )
    }

    // Side popup overlapping the main menu, anchored beside the row.
    val scaledLeft = main.center.x - scaledWidth / 2
    val scaledRight = scaledLeft + scaledWidth
    val startX =
        if (layoutDirection == LayoutDirection.Rtl) {
            // In RTL the submenu prefers the right side of the shrunk menu and falls back to the
            // left. LTR prefers the left side.
            if (scaledRight - horizontalOverlap + subSize.width < available.right) {
                scaledRight - horizontalOverlap
            } else {
                scaledLeft + horizontalOverlap - subSize.width
            }
        } else {
            if (scaledLeft + horizontalOverlap - subSize.width > available.left) {
                scaledLeft + horizontalOverlap - subSize.width
            } else {
                scaledRight - horizontalOverlap
            }
        }
    val startY =
        if (anchorRow.top + subSize.height < available.bottom) {
            anchorRow.top
        } else {
            available.bottom - subSize.height
        }
    val subRect = IntRect(startX, startY, startX + subSize.width, startY + subSize.height)
    // The pivot Y is the row centre as a fraction of the submenu height, clamped to 0..1. Coercing
    // the height to at least 1 avoids dividing by zero.
    val subTransformOrigin =
        TransformOrigin(
            pivotFractionX = if (subRect.left > main.left) 0f else 1f,
            pivotFractionY = ((anchorRow.center.y - subRect.top).toFloat() / subSize.height.coerceAtLeast(1))
                .coerceIn(0f, 1f),
        )
    return SubmenuGeometry(
        false,
        subRect,
        TransformOrigin.Center,
        MAIN_MENU_SHRINK_RATIO,
        0f,
        DEFAULT_MAIN_CONTENT_ALPHA,
        0f,
        0f,
        subSize.height,
        subTransformOrigin,
    )
}
