package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

/** Horizontal divider line. */
@ExperimentalCOUIApi
@Composable
fun HorizontalDivider(
    modifier: Modifier = Modifier,
    thickness: Dp = DividerDefaults.Thickness,
    color: Color = DividerDefaults.DividerColor,
) {
    Canvas(modifier.fillMaxWidth().height(thickness)) {
        // The stroke can differ from the canvas height: at density 3, 0.33.dp is 0.99px and snaps
        // to 1px.
        val stroke = dividerStrokePx(thickness.toPx())
        // Offset by half the stroke so the line sits inside the canvas instead of straddling its
        // top edge.
        val y = stroke / 2f
        drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth = stroke)
    }
}

/** Vertical divider line. */
@ExperimentalCOUIApi
@Composable
fun VerticalDivider(
    modifier: Modifier = Modifier,
    thickness: Dp = DividerDefaults.Thickness,
    color: Color = DividerDefaults.DividerColor,
) {
    Canvas(modifier.fillMaxHeight().width(thickness)) {
        val stroke = dividerStrokePx(thickness.toPx())
        // Same half-stroke offset as the horizontal divider, along x.
        val x = stroke / 2f
        drawLine(color, Offset(x, 0f), Offset(x, size.height), strokeWidth = stroke)
    }
}

/** Snap a hairline to a whole physical pixel (minimum one), so a 0.33.dp rule draws as exactly one device pixel rather than a blurred sub pixel line. */
private fun dividerStrokePx(thicknessPx: Float): Float = thicknessPx.roundToInt().coerceAtLeast(1).toFloat()
