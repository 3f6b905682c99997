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
import androidx.compose.ui.text.style.TextOverflow

@OptIn(ExperimentalCOUIApi::class)
@Composable
private fun TopTipsActionButton(parts: TopTipsParts, modifier: Modifier = Modifier) {
    val onAction = parts.onAction
    // Keyed on onAction, so the click lambda changes only when the callback does; a null callback
    // makes clicks do nothing.
    val onClick = remember<() -> Unit>(onAction) {
        { onAction?.invoke() }
    }

    Button(
        onClick = onClick,
        modifier = modifier,
        minWidth = ActionMinWidth,
        minHeight = ActionMinHeight,
        colors = ButtonDefaults.buttonColorsPrimary(
            containerColor = parts.colors.actionColor,
            contentColor = parts.colors.actionContentColor,
        ),
        insideMargin = ButtonDefaults.insideMarginSmall,
        material = ButtonMaterial.None,
    ) {
        Text(
            text = parts.action ?: "",
            color = parts.colors.actionContentColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = parts.actionStyle,
        )
    }
}

@Composable
private fun TopTipsMarqueeText(
    text: String,
    color: Color,
    style: TextStyle,
) {
    // Both widths start at 0, so the first frame never marquees.
    var containerWidth by remember { mutableIntStateOf(0) }
    var textWidth by remember { mutableIntStateOf(0) }
    // Fading edges and start padding only apply while the text is wider than its container.
    val shouldMarquee = containerWidth > 0 && containerWidth < textWidth

    Text(
        text = text,
        modifier = Modifier
            .onSizeChanged { containerWidth = it.width }
            .then(if (shouldMarquee) Modifier.topTipsFadingEdges() else Modifier)
            .basicMarquee(
                iterations = Int.MAX_VALUE,
                repeatDelayMillis = 0,
                initialDelayMillis = 0,
                spacing = MarqueeSpacing(
                    MarqueeTextInterval - MarqueeStartLocation,
                ),
                velocity = TopTipsDefaults.marqueeVelocity,
            )
            .then(
                if (shouldMarquee) {
                    Modifier.padding(start = MarqueeStartLocation)
                } else {
                    Modifier
                },
            ),
        color = color,
        softWrap = false,
        maxLines = 1,
        onTextLayout = { layoutResult: androidx.compose.ui.text.TextLayoutResult ->
            textWidth = layoutResult.size.width
        },
        style = style,
    )
}

// Fades the start and end of the content out to transparency.
private fun Modifier.topTipsFadingEdges(): Modifier {
    return graphicsLayer {
        // Offscreen compositing confines the DstIn masks to this layer, so the fade cuts into the
        // text alone and not into whatever was drawn behind it.
        compositingStrategy = CompositingStrategy.Offscreen
    }.drawWithCache {
        // Capping at half the width keeps the two fades from overlapping; a 30px-wide box with a
        // 24px edge length gets two 15px fades.
        val edgeWidth = MarqueeFadingEdgeLength.toPx().coerceAtMost(size.width / 2f)
        val edgeSize = Size(width = edgeWidth, height = size.height)
        val leftEdge = Brush.horizontalGradient(
            colorStops = arrayOf(0f to Color.Transparent, 1f to Color.Black),
            startX = 0f,
            endX = edgeWidth,
        )
        val rightEdge = Brush.horizontalGradient(
            colorStops = arrayOf(0f to Color.Black, 1f to Color.Transparent),
            startX = size.width - edgeWidth,
            endX = size.width,
        )

        onDrawWithContent {
            // Content must be drawn first so the DstIn rectangles have something to mask.
            drawContent()
            // A zero-width container gives zero-width edges, and no mask is drawn.
            if (edgeWidth <= 0f) {
                return@onDrawWithContent
            }

            drawRect(
                brush = leftEdge,
                topLeft = Offset.Zero,
                size = edgeSize,
                blendMode = BlendMode.DstIn,
            )
            drawRect(
                brush = rightEdge,
                topLeft = Offset(size.width - edgeWidth, 0f),
                size = edgeSize,
                blendMode = BlendMode.DstIn,
            )
        }
    }
}
