package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.theme.LocalContentColor

// Excerpt: this part of the Tooltip file holds the tooltip's content wrapper and the icon tooltip.
// Members used here that are declared in other parts of the file:
//   internal fun IconTooltipContent(dismissText: String?, colors: TooltipColors, state: TooltipState?, onDismissClick: (() -> Unit)?, icon: Painter, title: String?, text: String)
//   fun TooltipCloseIcon(color: Color, onClick: () -> Unit, modifier: Modifier)
//   fun TooltipScope.TooltipBubble(...)

@Composable
internal fun TooltipContent(
    isClosable: Boolean,
    colors: TooltipColors,
    state: TooltipState?,
    onDismissClick: (() -> Unit)?,
    content: @Composable () -> Unit
) {
    // A closable tooltip needs a wider end margin so the text leaves room for the close icon.
    // Otherwise all four margins are equal.
    val closeIconEndMargin = if (isClosable) {
        TooltipDefaults.closeIconContentMarginEnd
    } else {
        TooltipDefaults.contentMargin
    }

    // Closable content starts at the left, since the close icon sits at the centre of the right
    // edge.
    Box(contentAlignment = if (isClosable) Alignment.CenterStart else Alignment.Center) {
        // Content taller than the bubble scrolls inside the margins.
        Box(
            modifier = Modifier
                .padding(
                    start = TooltipDefaults.contentMargin,
                    top = TooltipDefaults.contentMargin,
                    end = closeIconEndMargin,
                    bottom = TooltipDefaults.contentMargin
                )
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart
        ) {
            // Content that reads LocalContentColor takes the tooltip's content colour.
            CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
                content()
            }
        }

        if (isClosable) {
            // Keyed on both inputs so the close handler is rebuilt when either changes. The state
            // is dismissed before the caller's callback runs, and either may be null.
            val handleDismiss = remember(state, onDismissClick) {
                {
                    state?.dismiss()
                    onDismissClick?.invoke()
                }
            }
            TooltipCloseIcon(
                color = colors.contentColor,
                onClick = handleDismiss,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = TooltipDefaults.contentMargin)
            )
        }
    }
}

@Composable
fun TooltipScope.IconTooltip(
    text: String,
    icon: Painter,

    modifier: Modifier = Modifier,
    title: String? = null,
    dismissText: String? = null,
    colors: TooltipColors = TooltipDefaults.tooltipColors(TooltipStyle.Icon),
    maxWidth: Dp = TooltipDefaults.maxWidth,
    onDismissClick: (() -> Unit)? = null,
) {
    // Only a CouiTooltipScopeImpl carries a state. In any other scope this is null, so a dismiss
    // only calls onDismissClick.
    val state = (this as? CouiTooltipScopeImpl)?.state

    TooltipBubble(
        modifier = modifier,
        style = TooltipStyle.Icon,
        containerColor = colors.containerColor,
        maxWidth = maxWidth,
    ) {
        IconTooltipContent(
            dismissText = dismissText,
            colors = colors,
            state = state,
            onDismissClick = onDismissClick,
            icon = icon,
            title = title,
            text = text
        )
    }
}
