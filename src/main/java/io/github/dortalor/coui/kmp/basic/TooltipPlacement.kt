/*
 * Places a tooltip window next to an anchor rectangle inside a viewport, in pixels, where the
 * window size includes the TooltipMetrics insets around the visible bubble. toTooltipSide maps the
 * public anchor position to a side. tooltipMaxWindowWidth caps the window width, and
 * tooltipSideFallsBackToVertical tests a left or right placement, because
 * calculateTooltipPlacement keeps a requested Left or Right side as given. For Above or Below,
 * calculateTooltipPlacement calls tooltipVerticalSide to choose the side. It then clamps the
 * position, derives the scale pivot and the arrow, and adds the caller's offset last.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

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

/**
 * 将对外公开的锚点位置映射为 Tooltip 实际渲染侧。
 */
internal fun TooltipAnchorPosition.toTooltipSide(layoutDirection: LayoutDirection): TooltipSide = when (this) {
    TooltipAnchorPosition.Below -> TooltipSide.Below
    TooltipAnchorPosition.Left -> TooltipSide.Left
    TooltipAnchorPosition.Right -> TooltipSide.Right
    /**
     * Start and End depend on the layout direction: Start is Left in Ltr and Right in Rtl, and End
     * is the reverse. Any other anchor position, including Above, falls through to
     * TooltipSide.Above.
     */
    TooltipAnchorPosition.Start -> if (layoutDirection == LayoutDirection.Ltr) {
        TooltipSide.Left
    } else {
        TooltipSide.Right
    }
    TooltipAnchorPosition.End -> if (layoutDirection == LayoutDirection.Ltr) {
        TooltipSide.Right
    } else {
        TooltipSide.Left
    }
    else -> TooltipSide.Above
}

/**
 * 计算当前侧可用空间内允许的最大窗口宽度。
 */
internal fun tooltipMaxWindowWidth(
    side: TooltipSide,
    anchor: IntRect,
    viewport: IntSize,
    metrics: TooltipMetrics,
    styleMaxWidth: Int,
    spacing: TooltipAnchorSpacing = TooltipAnchorSpacing.Normal,
): Int {
    // The window width includes both insets, so the style's bubble width is widened by them before
    // any side limit applies.
    var maxWidth = styleMaxWidth + metrics.insetLeft + metrics.insetRight
    val sideOverflow = spacing.overflow ?: metrics.overflowSide
    when (side) {
        // Room to the right of the anchor after the gap and the screen margin, with the right
        // inset allowed to reach into the margin. Example: viewport 1080, anchor.right 900, gap
        // 14, insetRight 20 and margin 40 give 1080 - 900 - 14 + 20 - 40 = 146.
        TooltipSide.Right -> maxWidth = min(
            viewport.width - anchor.right - sideOverflow + metrics.insetRight - metrics.screenMargin,
            maxWidth,
        )
        // Mirrors the Right case, measuring from anchor.left toward the left screen margin.
        TooltipSide.Left -> maxWidth = min(anchor.left - sideOverflow - (metrics.screenMargin - metrics.insetLeft), maxWidth)
        TooltipSide.Above,
        TooltipSide.Below -> Unit
    }
    // Never wider than the viewport and never negative, so a crowded side yields 0.
    return max(min(viewport.width, maxWidth), 0)
}

/**
 * 左右弹出时空间不足，应回退为纵向气泡。
 */
internal fun tooltipSideFallsBackToVertical(
    anchor: IntRect,
    viewport: IntSize,
    metrics: TooltipMetrics,
    windowHeight: Int,
): Boolean {
    // Uses the same centering as the side placement. Example: anchor center 1900, height 400 and
    // insets of 20 give top 1700 and visible bottom 2080, so a 2000 px viewport returns true.
    val top: Int = anchor.center.y - (metrics.insetTop + windowHeight - metrics.insetBottom) / 2
    val bottom: Int = top + windowHeight - metrics.insetBottom
    return bottom >= viewport.height
}

/**
 * 为上下弹出选择更合适的垂直侧。
 */
internal fun tooltipVerticalSide(
    preferred: TooltipSide,
    anchor: IntRect,
    viewport: IntSize,
    windowHeight: Int,
    spacing: TooltipAnchorSpacing = TooltipAnchorSpacing.Normal,
): Pair<TooltipSide, Int?> {
    // Space above is the anchor's top with no gap subtracted, while space below also loses
    // spaceBelowSpacing.
    val spaceAbove = anchor.top
    val spaceBelow = viewport.height - anchor.bottom - spacing.spaceBelowSpacing
    // The preferred side wins if the window fits there, then the other side. If neither fits, the
    // larger space wins, ties go to Below, and that space is returned; null means the window fits.
    return if (preferred == TooltipSide.Below) {
        when {
            spaceBelow >= windowHeight -> TooltipSide.Below to null
            spaceAbove >= windowHeight -> TooltipSide.Above to null
            // Example with Below preferred: viewport 2000, anchor 300 to 1500 and height 600 give
            // 500 below and 300 above, so the result is Below to 500.
            spaceAbove > spaceBelow -> TooltipSide.Above to spaceAbove
            else -> TooltipSide.Below to spaceBelow
        }
    } else {
        when {
            spaceAbove >= windowHeight -> TooltipSide.Above to null
            spaceBelow >= windowHeight -> TooltipSide.Below to null
            spaceAbove > spaceBelow -> TooltipSide.Above to spaceAbove
            else -> TooltipSide.Below to spaceBelow
        }
    }
}

/**
 * 根据锚点几何信息计算弹窗偏移、箭头和动画原点。
 */
internal fun calculateTooltipPlacement(
    anchor: IntRect,
    viewport: IntSize,
    windowSize: IntSize,
    requested: TooltipSide,
    metrics: TooltipMetrics,
    showArrow: Boolean,
    offset: IntOffset = IntOffset.Zero,
    arrowFollowsOffset: Boolean = false,
    layoutDirection: LayoutDirection = LayoutDirection.Ltr,
    spacing: TooltipAnchorSpacing = TooltipAnchorSpacing.Normal,
): TooltipPlacement {
    val w = windowSize.width
    val h = windowSize.height
    val anchorCenterX = anchor.center.x
    val anchorCenterY = anchor.center.y

    var x: Int
    var y: Int
    val side: TooltipSide
    val transformOrigin: TransformOrigin

    when (requested) {
        TooltipSide.Right,
        TooltipSide.Left -> {
            // The side is kept without checking vertical room; tooltipSideFallsBackToVertical is
            // the separate test for that.
            side = requested
            val sideOverflow = spacing.overflow ?: metrics.overflowSide
            x = if (side == TooltipSide.Left) {
                anchor.left - w - sideOverflow
            } else {
                anchor.right + sideOverflow
            }
            // Centers the visible bubble, not the whole window, on the anchor. With insets 20 and
            // 10 and height 300, y = center - 155.
            y = anchorCenterY - (metrics.insetTop + h - metrics.insetBottom) / 2
            y = max(y, -metrics.insetTop)
        }
        TooltipSide.Above,
        TooltipSide.Below -> {
            // Centers the window on the anchor, then keeps its visible right edge at least
            // screenMargin inside the viewport.
            x = anchorCenterX - w / 2
            x = min(x, viewport.width - (w - metrics.insetRight + metrics.screenMargin))
            // Only the side is used; the limited space returned by tooltipVerticalSide is dropped.
            side = tooltipVerticalSide(requested, anchor, viewport, h, spacing).first
            y = if (side == TooltipSide.Above) {
                anchor.top - h - (spacing.overflow ?: metrics.overflowAbove)
            } else {
                anchor.bottom + (spacing.overflow ?: metrics.overflowBelow)
            }
        }
    }

    // This runs after the right clamp, so the left margin wins when the window is too wide for
    // both. y stays nonnegative for every side.
    x = max(metrics.screenMargin - metrics.insetLeft, x)
    y = max(0, y)

    // The pivot sits on the edge facing the anchor, at the anchor center as a fraction of the
    // window, so the bubble scales out of the anchor. A zero height falls back to 0.5.
    transformOrigin = when (side) {
        TooltipSide.Right -> TransformOrigin(
            0f,
            if (h == 0) 0.5f else (anchorCenterY - y).toFloat() / h,
        )
        TooltipSide.Left -> TransformOrigin(
            1f,
            if (h == 0) 0.5f else (anchorCenterY - y).toFloat() / h,
        )
        TooltipSide.Above,
        TooltipSide.Below -> {
            // Clamped to 1 when the anchor center is at or past the right edge, checked before the
            // zero-width fallback. Example: x 100, w 400 and anchor center 300 give 0.5.
            val fraction = when {
                anchorCenterX - x >= w -> 1f
                w == 0 -> 0.5f
                else -> abs(anchorCenterX - x).toFloat() / w
            }
            TransformOrigin(fraction, if (side == TooltipSide.Below) 0f else 1f)
        }
    }

    // A positive x offset moves the window toward the end side, so it is negated in Rtl.
    val rightLeftDirection = when (layoutDirection) {
        LayoutDirection.Rtl -> -offset.x
        else -> offset.x
    }
    // The window is shifted by the offset at the end, so subtracting it from the arrow keeps the
    // arrow on the anchor. With arrowFollowsOffset, the arrow moves with the bubble instead.
    val offsetX = if (arrowFollowsOffset) 0 else -rightLeftDirection
    val offsetY = if (arrowFollowsOffset) 0 else -offset.y

    var arrowDirection: TooltipArrowDirection? = null
    var arrowOffset = Offset.Zero
    // Arrow coordinates are relative to the window's top-left. Without showArrow, the direction
    // stays null and the offset stays zero.
    if (showArrow) {
        val density = metrics.density
        when (side) {
            TooltipSide.Right,
            TooltipSide.Left -> {
                val left = side == TooltipSide.Left
                val arrowSize = TooltipArrowDirection.Right.size(density)
                val flatSize = TooltipArrowDirection.RightUp.size(density)

                // The arrow overlaps the visible bubble by embed. On the Left side it starts at w
                // - insetRight - embed, and on the Right side it ends at insetLeft + embed.
                val arrowX = if (left) {
                    w - (metrics.insetRight - arrowSize.width + metrics.embed) - arrowSize.width
                } else {
                    metrics.insetLeft - arrowSize.width + metrics.embed
                }
                // Centers the straight arrow on the anchor in window coordinates, truncated to
                // whole pixels.
                var arrowY = (anchorCenterY - y - arrowSize.height / 2f).toInt().toFloat()

                val startY = arrowY
                val endY = h - arrowY - arrowSize.height
                val r = metrics.arrowCornerThreshold
                val topY = metrics.insetTop + r
                val bottomY = metrics.insetBottom + r

                when {
                    // Too near the top, so the corner arrow is pinned one threshold below the top
                    // inset. At density 2.5, a threshold of 22.5 with insetTop 20 gives 42.5, so
                    // an arrowY of 30 becomes 42.
                    startY < topY -> {
                        arrowDirection = if (left) {
                            TooltipArrowDirection.RightUp
                        } else {
                            TooltipArrowDirection.LeftUp
                        }
                        arrowY = topY.toInt().toFloat()
                    }
                    // Too near the bottom, so the corner arrow's bottom is pinned one threshold
                    // above the bottom inset.
                    endY < bottomY -> {
                        arrowDirection = if (left) {
                            TooltipArrowDirection.RightDown
                        } else {
                            TooltipArrowDirection.LeftDown
                        }
                        arrowY = h - bottomY.toInt() - flatSize.height
                    }
                    else -> {
                        arrowDirection = if (left) {
                            TooltipArrowDirection.Right
                        } else {
                            TooltipArrowDirection.Left
                        }
                    }
                }

                arrowOffset = Offset(arrowX, arrowY + offsetY)
            }
            TooltipSide.Above,
            TooltipSide.Below -> {
                val top = side == TooltipSide.Below
                val overflowWidth = metrics.edgeExtra

                val arrowSize = TooltipArrowDirection.Up.size(density)
                val flatSize = TooltipArrowDirection.UpRight.size(density)

                // The arrow's left edge is centered on the anchor and includes the offset
                // compensation. rightX is the gap from the arrow's right edge to the window's
                // right edge.
                val arrowX = anchorCenterX - x - (arrowSize.width / 2f).toInt() + offsetX
                val rightX = w - arrowX - arrowSize.width

                // Inside these limits the arrow becomes a corner arrow. The right limit adds
                // edgeExtra only on the Below side.
                val effectiveLeftOverflow = metrics.insetLeft + metrics.arrowCornerThreshold + overflowWidth
                val effectiveRightOverflow = metrics.insetRight + metrics.arrowCornerThreshold +
                    if (top) metrics.edgeExtra else 0f

                // 贴边箭头的最小边距
                val edgeMargin = (metrics.arrowCornerThreshold + metrics.insetRight + overflowWidth).toInt()

                val arrowLeft: Float
                val arrowY: Float
                when {
                    arrowX < effectiveLeftOverflow -> {
                        arrowLeft = max(edgeMargin, anchorCenterX).toFloat()
                        arrowDirection = if (top) {
                            TooltipArrowDirection.UpLeft
                        } else {
                            TooltipArrowDirection.DownLeft
                        }
                        // On the Below side the arrow's bottom sits embed inside the visible top.
                        // On the Above side its top sits embed inside the visible bottom.
                        arrowY = if (top) {
                            metrics.insetTop - flatSize.height + metrics.embed
                        } else {
                            h - (metrics.insetBottom - flatSize.height + metrics.embed) - flatSize.height
                        }
                    }
                    rightX < effectiveRightOverflow -> {
                        // The arrow's right edge stays at least edgeMargin, or the anchor's
                        // distance to the viewport's right edge, from the window's right edge.
                        arrowLeft = w - max(
                            edgeMargin,
                            viewport.width - anchorCenterX,
                        ) - flatSize.width
                        arrowDirection = if (top) {
                            TooltipArrowDirection.UpRight
                        } else {
                            TooltipArrowDirection.DownRight
                        }
                        arrowY = if (top) {
                            metrics.insetTop - flatSize.height + metrics.embed
                        } else {
                            h - (metrics.insetBottom - flatSize.height + metrics.embed) - flatSize.height
                        }
                    }
                    else -> {
                        arrowDirection = if (top) {
                            TooltipArrowDirection.Up
                        } else {
                            TooltipArrowDirection.Down
                        }
                        arrowY = if (top) {
                            metrics.insetTop - arrowSize.height + metrics.embed
                        } else {
                            h - (metrics.insetBottom - arrowSize.height + metrics.embed) - arrowSize.height
                        }
                        arrowLeft = arrowX.toFloat()
                    }
                }

                arrowOffset = Offset(arrowLeft, arrowY)
            }
        }
    }

    // The caller's offset is added after every clamp, so it can move the window past the margins.
    return TooltipPlacement(
        position = IntOffset(x + rightLeftDirection, y + offset.y),
        side = side,
        arrow = arrowDirection,
        arrowTopLeft = arrowOffset,
        pivot = transformOrigin,
    )
}
