package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Image tooltip whose media is the given [image], cropped to fill the media area.
 */
@Composable
fun TooltipScope.ImageTooltip(
    text: String,
    image: Painter,
    modifier: Modifier = Modifier,
    title: String? = null,
    dismissText: String? = null,
    imageWithEdges: Boolean = true,
    colors: TooltipColors = TooltipDefaults.tooltipColors(style = TooltipStyle.Image),
    maxWidth: Dp = TooltipDefaults.ImageMaxWidth,
    onDismissClick: (() -> Unit)? = null
) {
    ImageTooltip(
        text = text,
        modifier = modifier,
        title = title,
        dismissText = dismissText,
        imageWithEdges = imageWithEdges,
        colors = colors,
        maxWidth = maxWidth,
        onDismissClick = onDismissClick
    ) {
        // Crop fills the whole media area and may cut off the image edges to keep its aspect
        // ratio.
        Image(
            painter = image,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Image tooltip with custom [media] content, shown in a bubble of [TooltipStyle.Image] style.
 */
@Composable
fun TooltipScope.ImageTooltip(
    text: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    dismissText: String? = null,
    imageWithEdges: Boolean = true,
    colors: TooltipColors = TooltipDefaults.tooltipColors(style = TooltipStyle.Image),
    maxWidth: Dp = TooltipDefaults.ImageMaxWidth,
    onDismissClick: (() -> Unit)? = null,
    media: @Composable BoxScope.() -> Unit
) {
    // The state is null when this scope is not a CouiTooltipScopeImpl. The dismiss button then
    // only runs onDismissClick and leaves the tooltip open.
    val state = (this as? CouiTooltipScopeImpl)?.state
    TooltipBubble(
        modifier = modifier,
        style = TooltipStyle.Image,
        containerColor = colors.containerColor,
        maxWidth = maxWidth
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (imageWithEdges) Modifier else Modifier.padding(horizontal = 12.dp, vertical = 12.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // Box draws its children in order, so the media must come first for the gradient
                // and text to sit on top of it.
                media()
                // 渐变遮罩，把文字从图片上衬出来
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent, // 上面完全透明，不遮挡图像头部
                                1f to Color.Black.copy(alpha = 0.6f) // 只在底部压黑
                            )
                        )
                )

                // Vertical padding is 10dp with a title and 9dp without one.
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = if (title != null) 10.dp else 9.dp)) {
                    if (title != null) {
                        Text(
                            text = title,
                            color = colors.titleColor,
                            fontWeight = FontWeight.Medium,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Padding of 3dp above and below gives a 6dp gap between title and text.
                        Spacer(modifier = Modifier.padding(vertical = 3.dp))
                    }
                    // The body text has no maxLines, so it wraps freely, unlike the single-line
                    // ellipsized title.
                    Text(
                        text = text,
                        color = colors.textColor,
                        fontSize = 13.sp
                    )
                }
            }

            // The button appears only when dismissText is non-null, so onDismissClick is never
            // called without it.
            if (dismissText != null) {
                TooltipButton(
                    text = dismissText,
                    onClick = {
                        state?.dismiss()
                        onDismissClick?.invoke()
                    },
                    isRichTooltip = false,
                    modifier = Modifier.padding(horizontal = 12.dp),
                    textColor = colors.textColor,
                    isBold = false
                )
            }
        }
    }
}
