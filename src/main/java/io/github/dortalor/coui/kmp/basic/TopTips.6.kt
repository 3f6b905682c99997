package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.style.TextOverflow

@Composable
private fun TopTipsMessage(
    parts: TopTipsParts,
    modifier: Modifier = Modifier,
) {
    // The minimum height holds even for short text, and CenterStart centers a single line
    // vertically within it.
    Box(
        modifier = modifier.defaultMinSize(minHeight = TopTipsDefaults.textMinHeight),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (parts.marquee) {
            TopTipsMarqueeText(
                text = parts.text,
                color = parts.colors.contentColor,
                style = parts.textStyle,
            )
        } else {
            // No line limit is set here, so long text wraps instead of scrolling.
            Text(
                text = parts.text,
                color = parts.colors.contentColor,
                style = parts.textStyle,
            )
        }
    }
}

@Composable
private fun TopTipsIcon(
    size: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The icon content is stretched to at least the fixed slot size.
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = true,
    ) {
        content()
    }
}

@Composable
private fun TopTipsTitle(
    parts: TopTipsParts,
    modifier: Modifier = Modifier,
) {
    // A null title still renders an empty Text, so the title row keeps its minimum height instead
    // of collapsing.
    val titleText = parts.title.orEmpty()
    Text(
        modifier = modifier.defaultMinSize(minHeight = TopTipsDefaults.titleMinHeight),
        text = titleText,
        color = parts.colors.titleColor,
        style = parts.titleStyle,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
