/*
 * Holds tooltip layout inputs and results. Anchor bounds, viewport and placement are Compose
 * snapshot state, so their readers recompose when they change; the other fields are plain vars. It
 * also picks anchor spacing from the container type.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/**
 * Tooltip 的可变布局状态容器。
 *
 * 它把锚点几何信息、测量后的视口以及最终位置计算结果收拢到一处。
 */
internal class TooltipLayoutState(
    private val density: Float,
) {
    /**
     * When this is null, anchorSpacing returns normal spacing.
     */
    var anchorContainer: TooltipAnchorContainer? = null
    var fallbackSide: TooltipSide? = null
    var anchorBounds: IntRect? by mutableStateOf(null)
    var viewport: IntSize by mutableStateOf(IntSize.Zero)
    var placement: TooltipPlacement? by mutableStateOf(null)
    var position: TooltipAnchorPosition = TooltipAnchorPosition.Above
    var showArrow: Boolean = true
    var arrowFollowsOffset: Boolean = false
    var offset: IntOffset = IntOffset.Zero
    /**
     * The default metrics pass in the stored density and an inset of 13 on every side.
     */
    var metrics: TooltipMetrics = TooltipMetrics.of(
        density = density,
        insetLeft = 13f,
        insetTop = 13f,
        insetRight = 13f,
        insetBottom = 13f,
    )

    fun anchorSpacing(anchor: IntRect): TooltipAnchorSpacing {
        val container = anchorContainer ?: return TooltipAnchorSpacing.Normal
        return when (container.type) {
            TooltipAnchorType.Normal -> TooltipAnchorSpacing.Normal
            TooltipAnchorType.Toolbar -> TooltipAnchorSpacing.toolbar(density)
            TooltipAnchorType.Navigation -> {
                // Navigation spacing uses the container's top in the window, rounded. If the
                // coordinates are missing or detached, the anchor's own top is used instead: an
                // anchor top of 40 gives a containerTop of 40.
                val containerTop = container.coordinates
                    ?.takeIf(LayoutCoordinates::isAttached)
                    ?.positionInWindow()
                    ?.y
                    ?.roundToInt()
                    ?: anchor.top
                TooltipAnchorSpacing.navigation(density, containerTop, anchor.top)
            }
        }
    }
}
