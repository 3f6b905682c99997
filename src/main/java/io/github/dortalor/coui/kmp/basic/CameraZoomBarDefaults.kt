/*
 * Holds zoom range, step and size constants for a zoom bar, plus a composable factory that builds
 * its colors. The factory remembers the CameraZoomBarColors across recompositions and rebuilds it
 * only when one of its eight color arguments changes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CameraZoomBarDefaults {
    /**
     * Zoom spans 0.6 to 20, a range of about 33 times (20 / 0.6 ≈ 33.3).
     */
    val MinZoom: Float = 0.6f
    val MaxZoom: Float = 20.0f
    val StepRatio: Float = 0.1f
    val HoldVelocity: Float = 2.0f

    val BarWidth: Dp = 244.dp
    val BarHeight: Dp = 46.dp
    val BarPadding: Dp = 2.dp
    val BarHorizontalMargin: Dp = 3.33f.dp
    val LineWidth: Dp = 2.dp
    /**
     * Dragging doubles the line width from 2 dp to 4 dp, while the thumb grows only 0.5 dp, from
     * 34.5 to 35.
     */
    val DraggingLineWidth: Dp = 4.dp
    val ThumbStrokeWidth: Dp = 1.dp
    val ThumbSize: Dp = 34.5f.dp
    val DraggingThumbSize: Dp = 35.dp
    val ThumbTextSize: Dp = 12.dp
    val ThumbSuffixSpacing: Dp = 1.dp

    val SmallSuffixWidth: Dp = 8.dp
    val SmallSuffixHeight: Dp = 16.dp
    val LargeSuffixWidth: Dp = 12.dp
    val LargeSuffixHeight: Dp = 20.dp
    val LargeSuffixSpacing: Dp = 1.5f.dp
    val ButtonSize: Dp = 44.dp
    val ButtonCrossLength: Dp = 16.dp
    val ButtonCrossWidth: Dp = 1.33f.dp
    val ButtonShadowStep: Dp = 0.33f.dp

    val LabelsHeight: Dp = 90.dp
    val LabelsOverlap: Dp = 7.67f.dp

    val ValueTextSize: Dp = 18.dp
    val ValueWidth: Dp = 60.dp
    val MinMaxTextSize: Dp = 12.dp
    val MinMaxMargin: Dp = 22.dp
    val TextOutlineWidth: Dp = 0.67f.dp

    /**
     * In the ARGB defaults, 0x4DFFFFFF is white at about 30% alpha, 0x33000000 is black at about
     * 20% and 0x66000000 is black at about 40%; the other defaults are opaque.
     */
    @Composable
    fun cameraZoomBarColors(
        trackColor: Color = Color(0x4DFFFFFF),
        trackShadowColor: Color = Color(0x33000000),
        highlightColor: Color = Color.White,
        thumbColor: Color = Color.White,
        contentColor: Color = Color.White,
        contentOutlineColor: Color = Color(0x66000000),
        buttonIconColor: Color = Color.White,
        buttonShadowColor: Color = Color.Black,
    ): CameraZoomBarColors = remember(
        trackColor,
        trackShadowColor,
        highlightColor,
        thumbColor,
        contentColor,
        contentOutlineColor,
        buttonIconColor,
        buttonShadowColor,
    ) {
        // Runs only on first composition or when a key changes, so callers that pass the same
        // colors get the same instance back.
        CameraZoomBarColors(
            trackColor = trackColor,
            trackShadowColor = trackShadowColor,
            highlightColor = highlightColor,
            thumbColor = thumbColor,
            contentColor = contentColor,
            contentOutlineColor = contentOutlineColor,
            buttonIconColor = buttonIconColor,
            buttonShadowColor = buttonShadowColor,
        )
    }
}
