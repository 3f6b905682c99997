/*
 * Builds pixel spacing for tooltip anchors: Normal leaves overflow null and spacing zero, while
 * toolbar and navigation derive negative gaps from density.
 */
package io.github.dortalor.coui.kmp.basic

import kotlin.math.roundToInt

data class TooltipAnchorSpacing(
    val overflow: Int? = null,
    val spaceBelowSpacing: Int = 0,
) {
    companion object {
        val Normal = TooltipAnchorSpacing()

        fun toolbar(density: Float): TooltipAnchorSpacing {
            // For example, density 2 gives -20.2, which rounds to -20 and is used for both fields.
            val gap = (-10.1f * density).roundToInt()
            return TooltipAnchorSpacing(
                overflow = gap,
                spaceBelowSpacing = gap,
            )
        }

        fun navigation(
            density: Float,
            containerTop: Int,
            anchorTop: Int,
        ): TooltipAnchorSpacing {
            val gap = (-3.3f * density).roundToInt()
            // The gap is added to the container top minus the anchor top; at density 3 the gap is
            // -10, so containerTop 100 and anchorTop 140 give an overflow of -50.
            return TooltipAnchorSpacing(
                overflow = containerTop - anchorTop + gap,
                spaceBelowSpacing = gap,
            )
        }
    }
}
