package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import io.github.dortalor.coui.kmp.theme.LocalContentColor

/**
 * Visual micro-tuning for the tag text line height.
 *
 * The line height is `(TAG_FONT_METRICS_HEIGHT * TAG_LINE_SPACING_MULTIPLIER).em`.
 */
private const val TAG_FONT_METRICS_HEIGHT = 1.1719f
/**
 * The product is about 1.406em, so a 12sp label gets a line height of about 16.9sp.
 */
private const val TAG_LINE_SPACING_MULTIPLIER = 1.2f

/**
 * COUI-style tag composable.
 *
 * Default styling comes from [TagViewDefaults].
 *
 * @param text Tag label text.
 * @param modifier Optional outer modifier.
 * @param shape Tag shape, default [TagViewDefaults.shape].
 * @param colors Background/content/stroke palette, default [TagViewDefaults.tagViewColors].
 * @param strokeWidth Border width, default [TagViewDefaults.strokeWidth]; no border is drawn when it is not positive.
 * @param textSize Text size, default [TagViewDefaults.textSize].
 * @param insideMargin Inner padding, default [TagViewDefaults.insideMargin].
 * @param leadingIcon Optional left icon slot.
 * @param trailingIcon Optional right icon slot.
 */
@Composable
fun TagView(
    text: String,
    modifier: Modifier = Modifier,
    shape: Shape = TagViewDefaults.shape,
    colors: TagViewColors = TagViewDefaults.tagViewColors(),
    strokeWidth: Dp = TagViewDefaults.strokeWidth,
    textSize: Dp = TagViewDefaults.textSize,
    insideMargin: PaddingValues = TagViewDefaults.insideMargin,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    val density = LocalDensity.current
    // Converting dp to sp divides by the density's font scale, so the label renders at textSize in
    // dp whatever the user's font scale is. Keying on density rebuilds the style when that scale
    // changes.
    val textStyle = remember(textSize, density) {
        TextStyle(
            fontSize = with(density) { textSize.toSp() },
            fontWeight = FontWeight.Medium,
            lineHeight = (TAG_FONT_METRICS_HEIGHT * TAG_LINE_SPACING_MULTIPLIER).em,
        )
    }

    // Background and border come before padding, so both cover the inner margin, and the border is
    // drawn over the background.
    Row(
        modifier = modifier
            .clip(shape)
            .background(
                color = colors.containerColor,
                shape = shape,
            )
            .then(
                if (strokeWidth > 0.dp) {
                    Modifier.border(
                        width = strokeWidth,
                        color = colors.strokeColor,
                        shape = shape,
                    )
                } else {
                    Modifier
                }
            )
            .padding(insideMargin),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon slots read LocalContentColor here, so they take the same color the Text is
        // given directly.
        CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
            // A null slot adds no Box, so no icon space or padding is reserved.
            leadingIcon?.let { slot ->
                Box(
                    modifier = Modifier.padding(
                        top = 3.dp,
                        bottom = 3.dp,
                        end = 2.dp
                    ).size(
                        TagViewDefaults.leadingIconWidth,
                        TagViewDefaults.leadingIconHeight,
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    slot()
                }
            }

            // One line with ellipsis: a long label is cut short rather than making the tag taller.
            Text(
                text = text,
                color = colors.contentColor,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = textStyle,
            )

            // Unlike the leading slot, the trailing slot gets no fixed size or padding and sizes
            // to its content.
            trailingIcon?.let { slot ->
                Box(
                    contentAlignment = Alignment.Center,
                ) {
                    slot()
                }
            }
        }
    }
}
