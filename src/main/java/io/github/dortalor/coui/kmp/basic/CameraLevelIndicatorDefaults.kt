/*
 * Supplies default sizes and colors for the camera level indicator. The colors come from a
 * composable that remembers one CameraLevelIndicatorColors for each set of arguments.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CameraLevelIndicatorDefaults {
    val LineThickness: Dp = 1.32f.dp
    val TickLength: Dp = 16.dp
    val TickMargin: Dp = 4.dp
    val OutlineWidth: Dp = 0.33f.dp
    val GridGapHeight: Dp = 4.33f.dp
    val CrossSize: Dp = 32.dp
    val CrossMaxOffset: Dp = 40.dp
    val CrossSettleDistance: Dp = 1.dp
    val CenterMarkDiameter: Dp = 6.dp
    /**
     * An inner diameter of 4.66 plus two ring widths of 0.67 adds up to 6, the outer
     * CenterMarkDiameter.
     */
    val CenterMarkInnerDiameter: Dp = 4.66f.dp
    val CenterMarkRingWidth: Dp = 0.67f.dp
    /**
     * An alpha fraction between 0 and 1.
     */
    val CenterMarkFillAlpha: Float = 0.2f

    @Composable
    fun cameraLevelIndicatorColors(
        lineColor: Color = Color.White,
        levelColor: Color = Color(0xFFFB822A),
        targetCrossColor: Color = Color.White,
        outlineColor: Color = Color(0x4D000000),
        centerMarkColor: Color = Color.White
    ): CameraLevelIndicatorColors {
        // All five colors are keys, so recomposition gets back the same instance until any
        // argument changes.
        return remember(
            lineColor,
            levelColor,
            targetCrossColor,
            outlineColor,
            centerMarkColor
        ) {
            CameraLevelIndicatorColors(
                lineColor = lineColor,
                levelColor = levelColor,
                targetCrossColor = targetCrossColor,
                outlineColor = outlineColor,
                centerMarkColor = centerMarkColor,
            )
        }
    }
}
