package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * Line style progress bar: a rounded track in the background colour, filled from the start edge
 * by [progress] (0..1) in the foreground colour.
 */
@Composable
fun LinearProgressIndicator(
    progress: Float,
    modifier: Modifier = Modifier,
    colors: ProgressIndicatorColors = ProgressIndicatorDefaults.progressIndicatorColors(),
    heightDp: Dp = ProgressIndicatorDefaults.DefaultLinearProgressIndicatorHeight,
) {
    Canvas(modifier = modifier.fillMaxWidth().height(heightDp)) {
        val radius = CornerRadius(size.height / 2f, size.height / 2f)
        drawRoundRect(color = colors.backgroundColor(true), cornerRadius = radius)
        val fillWidth = size.width * progress.coerceIn(0f, 1f)
        if (fillWidth > 0f) {
            // In right-to-left layouts the bar fills from the right edge.
            val left = if (layoutDirection == LayoutDirection.Rtl) size.width - fillWidth else 0f
            drawRoundRect(
                color = colors.foregroundColor(true),
                topLeft = Offset(left, 0f),
                size = Size(fillWidth, size.height),
                cornerRadius = radius
            )
        }
    }
}
