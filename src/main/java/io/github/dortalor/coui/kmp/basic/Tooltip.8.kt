package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

// Content of an icon tooltip: a scrollable area holding the icon next to the title and body,
// followed by a dismiss button.
@Composable
private fun IconTooltipContent(
    icon: Painter,
    title: String,
    text: String,
    dismissText: String,
    onDismissClick: (() -> Unit)? = null,
    colors: TooltipColors,
    state: TooltipState? = null
) {
    Column (
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ){
        val scrollState = rememberScrollState()
        // weight(1f, fill = false) lets this area shrink when the tooltip is height-limited, so
        // the dismiss button below stays visible, but it never grows when content is short. The
        // fading edges come before verticalScroll so they sit on the viewport rather than the
        // scrolled content.
        Box(
            modifier = Modifier
                .weight(1f, fill = false)
                .padding(top = 12.dp)
                .tooltipFadingEdges(scrollState)
                .verticalScroll(scrollState)
        ){
            Box(
                modifier = Modifier
            ){
                Image(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 12.dp, top = 2.dp)
                        .size(TooltipDefaults.iconSize)
                        .clip(RoundedCornerShape(TooltipDefaults.mediaCornerRadius)),
                    contentScale = ContentScale.Fit
                )
                // Box stacks its children, so this fixed start padding keeps the text beside the
                // icon. It must exceed 12.dp plus TooltipDefaults.iconSize, or the text overlaps
                // the icon.
                Column(
                    modifier = Modifier.padding(start = 62.dp, end = 16.dp)
                ) {
                    TooltipTitleAndBody(
                        title = title,
                        text = text,
                        colors = colors
                    )
                }
            }
        }

        val actionColor = colors.actionColor
        // Keyed on state and onDismissClick so the handler is rebuilt when either changes. The
        // state is dismissed before the caller's callback runs, and a null one is skipped.
        val onDismiss = remember<() -> Unit>(state, onDismissClick) {
            {
                state?.dismiss()
                onDismissClick?.invoke()
            }
        }
        TooltipDismissButton(
            dismissText,
            actionColor,
            50.dp,
            onDismiss
        )
    }
}
