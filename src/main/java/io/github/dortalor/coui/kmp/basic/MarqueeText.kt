/*
 * Shows one line of text that scrolls endlessly as a marquee, with soft fading edges once the text
 * is wider than its container. When enabled, the container width from onSizeChanged and the text
 * width from onTextLayout are kept in remembered state, and comparing them decides whether the
 * fade and start padding are added. Both widths start at zero, so the first frame has no fade or
 * padding, and a recomposition adds them after measuring. The fade uses an offscreen layer that
 * gradient rects mask with DstIn.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.LocalTextStyles

@Composable
fun MarqueeText(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyles.current.bodyXL,
    velocity: Dp = MarqueeTextDefaults.velocity,
    initialDelayMillis: Int = MarqueeTextDefaults.initialDelayMillis,
    spacing: Dp = MarqueeTextDefaults.spacing,
    startOffset: Dp = MarqueeTextDefaults.startOffset,
    fadingEdgeLength: Dp = MarqueeTextDefaults.fadingEdgeLength
) {
    // When disabled, a plain single Text is shown with no state, marquee or fade.
    if (!enabled) {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            style = style
        )
        return
    }

    var containerWidthPx by remember { mutableIntStateOf(0) }
    var textWidthPx by remember { mutableIntStateOf(0) }
    // Overflow needs a measured container, so a zero width never counts as overflow.
    val isOverflow = containerWidthPx > 0 && textWidthPx > containerWidthPx

    // The start padding already shifts the text, so it is taken off the loop gap.
    val loopSpacing = (spacing - startOffset).coerceAtLeast(0.dp)

    Text(
        text = text,
        modifier = modifier
            .onSizeChanged { containerWidthPx = it.width }
            .then(
                if (isOverflow) {
                    // This sits before basicMarquee, so the fade masks the fixed viewport rather
                    // than the moving text.
                    Modifier.marqueeFadingEdges(fadingEdgeLength)
                } else {
                    Modifier
                }
            )
            .basicMarquee(
                iterations = Int.MAX_VALUE,
                repeatDelayMillis = 0,
                initialDelayMillis = initialDelayMillis,
                spacing = MarqueeSpacing(loopSpacing),
                velocity = velocity
            )
            .then(
                if (isOverflow) {
                    // This sits after basicMarquee, so the padding moves with the scrolling
                    // content and does not change the width that onSizeChanged reports.
                    Modifier.padding(start = startOffset)
                } else {
                    Modifier
                }
            ),
        color = color,
        style = style,
        softWrap = false,
        maxLines = 1,
        onTextLayout = { result ->
            textWidthPx = result.size.width
        }
    )
}

/**
 * Masks both horizontal ends of the drawn content so they fade out. The offscreen layer lets DstIn
 * reach only this node's pixels.
 */
private fun Modifier.marqueeFadingEdges(length: Dp): Modifier = then(
    Modifier
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithCache {
            // Each edge is capped at half the width, so on a 100px box an 80px fade becomes 50px
            // and the two edges meet in the middle.
            val lengthPx = length.toPx().coerceAtMost(size.width / 2f)
            val edgeSize = Size(lengthPx, size.height)
            val rightStart = Offset(size.width - lengthPx, 0f)

            val leftEdge = Brush.horizontalGradient(
                colorStops = arrayOf(
                    0f to Color.Transparent,
                    1f to Color.Black
                ),
                startX = 0f,
                endX = lengthPx
            )
            val rightEdge = Brush.horizontalGradient(
                colorStops = arrayOf(
                    0f to Color.Black,
                    1f to Color.Transparent
                ),
                startX = size.width - lengthPx,
                endX = size.width
            )

            onDrawWithContent {
                drawContent()
                // A zero fade length skips masking and leaves the content unchanged.
                if (lengthPx <= 0f) return@onDrawWithContent
                // DstIn keeps the content only where the gradient is opaque.
                drawRect(
                    brush = leftEdge,
                    topLeft = Offset.Zero,
                    size = edgeSize,
                    blendMode = BlendMode.DstIn
                )
                drawRect(
                    brush = rightEdge,
                    topLeft = rightStart,
                    size = edgeSize,
                    blendMode = BlendMode.DstIn
                )
            }
        }
)
