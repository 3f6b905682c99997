package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

/**
 * Fades scrollable dialog content as it approaches the top or bottom edge.
 *
 * The gradient is rendered with [BlendMode.DstIn] inside an offscreen layer, so it fades
 * the dialog's background and content together without assuming a concrete dialog color.
 * It is only active for actual scroll containers; callers pass a length measured in DP.
 */
fun Modifier.dialogFadingEdges(
    scrollState: ScrollState,
    fadeLength: Dp
): Modifier {
    return graphicsLayer {
        // DstIn blends against this layer's own pixels. Without the offscreen layer it would also
        // erase whatever lies behind. Non-scrolling content draws no fade, so it skips the extra
        // layer.
        compositingStrategy = if (scrollState.maxValue > 0) {
            CompositingStrategy.Offscreen
        } else {
            CompositingStrategy.Auto
        }
    }.drawWithContent {
        drawContent()

        val maxValue = scrollState.maxValue
        // Capped at half the height so the top and bottom fades never overlap.
        val fadePx = fadeLength.toPx().coerceAtMost(size.height / 2f)
        // Also keeps the divisions below from dividing by zero.
        if (fadePx <= 0f || maxValue <= 0) return@drawWithContent

        // Equals min(scroll offset, fadePx). With a 64px fade, scrolling 20px gives a 20px top
        // fade.
        val topFade = fadePx * (scrollState.value / fadePx).coerceIn(0f, 1f)
        if (topFade > 0f) {
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.Transparent, Color.Black),
                    startY = 0f,
                    endY = topFade
                ),
                size = Size(size.width, topFade),
                blendMode = BlendMode.DstIn
            )
        }

        // Same rule for the distance left to scroll, so the bottom fade vanishes at the end.
        val bottomFade = ((maxValue - scrollState.value) / fadePx).coerceIn(0f, 1f) * fadePx
        if (bottomFade > 0f) {
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.Black, Color.Transparent),
                    startY = size.height - bottomFade,
                    endY = size.height
                ),
                topLeft = Offset(0f, size.height - bottomFade),
                size = Size(size.width, bottomFade),
                blendMode = BlendMode.DstIn
            )
        }
    }
}
