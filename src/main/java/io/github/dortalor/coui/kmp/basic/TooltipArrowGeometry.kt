/*
 * Holds unscaled path data and box sizes for the middle and edge arrow shapes;
 * TooltipArrowDirection parses, rotates and scales them by density.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Size

object TooltipArrowGeometry {
    val middleSize = Size(20f, 10.1f)

    val middlePathData =
        "M0,10.1A5.19,5.19 0,0 0,4.5 7.5L8.27,1a2,2 0,0 1,3.46 0L15.5,7.5A5.19,5.19 0,0 0,20 10.1Z"

    val edgeSize = Size(16.27f, 10.29f)

    val edgePathData =
        "M0,10.29A7.92,7.92 0,0 0,3.35 8.61L13,0.48A2,2 0,0 1,16.27 2v8.29Z"
}
