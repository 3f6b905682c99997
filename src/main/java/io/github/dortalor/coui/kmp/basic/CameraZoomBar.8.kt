package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText

// Draws the text twice: an outline stroke underneath, then the filled text on top.
private fun DrawScope.drawOutlinedText(
    layout: TextLayoutResult,
    topLeft: Offset,
    colors: CameraZoomBarColors,
    alpha: Float,
) {
    // The stroke goes first so the fill covers its inner half, leaving only the outer edge
    // visible.
    drawText(
        textLayoutResult = layout,
        color = colors.contentOutlineColor,
        topLeft = topLeft,
        alpha = alpha,
        drawStyle = Stroke(width = CameraZoomBarDefaults.textOutlineWidth.toPx()),
    )
    drawText(
        textLayoutResult = layout,
        color = colors.contentColor,
        topLeft = topLeft,
        alpha = alpha,
    )
}

// Builds the "x" suffix glyph paths, in a 12x20 (large) or 8x16 (small) viewport.
@Composable
private fun rememberZoomSuffix(large: Boolean): ZoomSuffixPaths = remember(large) {
    // Keyed on large, so the paths are parsed again only when the size changes.
    val fill = PathParser()
        .parsePathString(
            if (large) {
                "M2.325,6.19L1.191,7.325L4.867,11L1.191,14.675L2.325,15.81L6.001,12.134L9.676,15.81L10.811,14.676L7.135,11L10.811,7.324L9.676,6.19L6.001,9.866L2.325,6.19Z"
            } else {
                "M1.592,5.748L0.746,6.594L3.15,8.998L0.746,11.402L1.594,12.25L3.998,9.846L6.401,12.249L7.247,11.403L4.844,9L7.249,6.595L6.401,5.747L3.996,8.152L1.592,5.748Z"
            }
        )
        .toPath()
    val rim = PathParser()
        .parsePathString(
            if (large) {
                "M0.724,7.325L2.325,5.724L6.001,9.399L9.676,5.724L11.277,7.324L7.602,11L11.277,14.676L9.676,16.277L6.001,12.601L2.325,16.276L0.724,14.675L4.4,11L0.724,7.325ZM4.866,11L1.191,14.675L2.325,15.81L6.001,12.134L9.676,15.81L10.81,14.676L7.135,11L10.811,7.324L9.676,6.19L6.001,9.866L2.325,6.19L1.191,7.325L4.866,11Z"
            } else {
                "M0.213,6.594L1.592,5.215L3.996,7.618L6.401,5.213L7.782,6.595L5.377,9L7.78,11.403L6.401,12.782L3.998,10.379L1.594,12.783L0.212,11.402L2.617,8.998L0.213,6.594ZM3.15,8.998L0.746,11.402L1.594,12.25L3.998,9.846L6.401,12.249L7.247,11.403L4.844,9L7.249,6.595L6.401,5.747L3.996,8.152L1.592,5.748L0.746,6.594L3.15,8.998Z"
            }
        )
        .toPath()
    // EvenOdd turns the rim's second subpath into a hole, so only the band around the glyph is
    // filled.
    rim.fillType = PathFillType.EvenOdd
    fill.fillType = PathFillType.EvenOdd
    ZoomSuffixPaths(fill, rim)
}

// Scales the suffix viewport to the target size and draws it vertically centered on centerY.
private fun DrawScope.drawZoomSuffix(
    paths: ZoomSuffixPaths,
    large: Boolean,
    left: Float,
    centerY: Float,
    color: Color,
    alpha: Float,
) {
    val width = (if (large) CameraZoomBarDefaults.largeSuffixWidth else CameraZoomBarDefaults.smallSuffixWidth).toPx()
    val height = (if (large) CameraZoomBarDefaults.largeSuffixHeight else CameraZoomBarDefaults.smallSuffixHeight).toPx()
    // These viewport sizes must match the coordinate space of the path strings in
    // rememberZoomSuffix.
    val viewportWidth = if (large) 12f else 8f
    val viewportHeight = if (large) 20f else 16f
    translate(left = left, top = centerY - height / 2f) {
        // Pivot at Offset.Zero keeps the scaled glyph's top-left at the translated origin. The
        // default center pivot would shift it off left and centerY.
        scale(scaleX = width / viewportWidth, scaleY = height / viewportHeight, pivot = Offset.Zero) {
            drawPath(paths.fill, color = color, alpha = alpha)
            // The rim goes on top at 30% of alpha, darkening just that band around the fill.
            drawPath(paths.rim, color = Color.Black, alpha = alpha * 0.3f)
        }
    }
}

/**
 * Example: start 10, stop 20, fraction 0.25 gives 12.5. Fractions outside 0..1 extrapolate.
 */
private fun lerpPx(start: Float, stop: Float, fraction: Float): Float = (stop - start) * fraction + start
