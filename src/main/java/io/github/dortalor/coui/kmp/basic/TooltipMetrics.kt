package io.github.dortalor.coui.kmp.basic

import kotlin.math.roundToInt

/**
 * Pixel metrics for tooltip placement: the screen density, window insets in pixels, and spacings that
 * default to design-dp values scaled by [density].
 */
internal data class TooltipMetrics(
    val density: Float,
    val insetLeft: Int,
    val insetTop: Int,
    val insetRight: Int,
    val insetBottom: Int,
    /** Minimum margin between the tooltip and the window edge. */
    val screenMargin: Int = (16f * density).roundToInt(),
    /** Overflow distance above the anchor. */
    val overflowAbove: Int = (density * 5.7f).roundToInt() + (-0.29f * density).roundToInt(),
    /** Overflow distance below the anchor. */
    val overflowBelow: Int = (density * 5.7f).roundToInt() + (-0.4f * density).roundToInt(),
    /** Overflow distance to the left/right of the anchor. */
    val overflowSide: Int = (5.7f * density).roundToInt(),
    /** Embed distance for top/bottom placement. */
    val embed: Float = 0.33f * density,
    /** Extra edge spacing for top/bottom placement. */
    val edgeExtra: Float = 2f * density,
    /** Threshold below which the arrow is treated as hitting the tooltip corner. */
    val arrowCornerThreshold: Float = 9f * density,
) {
    /**
     * The constructor takes insets already in pixels, while this function takes them in dp, so dp
     * values should come through here rather than go straight to the constructor.
     */
    companion object {
        /** Scales the dp insets by [density] and uses the default spacings for everything else. */
        fun of(density: Float, insetLeft: Float, insetTop: Float, insetRight: Float, insetBottom: Float): TooltipMetrics {
            // Each inset is rounded to the nearest pixel, e.g. 24 dp at density 2.75 gives 66. The
            // spacings keep their density-based defaults; at density 3, overflowAbove is 17 + (-1)
            // = 16.
            return TooltipMetrics(
                density = density,
                insetLeft = (insetLeft * density).roundToInt(), insetTop = (insetTop * density).roundToInt(), insetRight = (insetRight * density).roundToInt(), insetBottom = (insetBottom * density).roundToInt(),
            )
        }
    }
}
