package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val TextToButtonGap = 12.dp
private val ActionTopMargin = 14.dp
private val MultiActionBottomMargin = 14.dp

// Stacked layout: the optional start icon, the message and the close button share
// the first row, and the action button sits below, aligned with the message text.
@Composable
private fun TopTipsStackedLayout(
    parts: TopTipsParts,
    arrangement: TopTipsArrangement
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = TopTipsDefaults.HorizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.Top) {
            parts.startIcon?.let {
                TopTipsIcon(
                    size = TopTipsDefaults.IconSize,
                    modifier = Modifier
                        .padding(top = arrangement.iconTop),
                    content = it
                )
                Spacer(Modifier.width(TopTipsDefaults.IconSpacing))
            }

            // When an action follows, the message drops its bottom padding; the action's top
            // margin gives that gap instead, so the space isn't doubled.
            TopTipsMessage(
                parts = parts,
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        top = TopTipsDefaults.VerticalPadding,
                        bottom = if (parts.action != null) 0.dp else TopTipsDefaults.VerticalPadding
                    )
            )

            // The gap sits inside let so that no stray spacing is left when there is no close
            // button.
            parts.onClose?.let { closeClick ->
                Spacer(Modifier.width(TextToButtonGap))
                TopTipsCloseButton(
                    colors = parts.colors,
                    onClick = closeClick,
                    modifier = Modifier
                        .padding(top = arrangement.closeTop)
                )
            }
        }

        parts.action?.let {
            // Indent by the icon width plus its spacing so the action lines up with the message
            // text; with no start icon the message starts at the edge, so no indent is needed.
            val actionStartPadding = if (parts.startIcon != null) {
                TopTipsDefaults.IconSize + TopTipsDefaults.IconSpacing
            } else {
                0.dp
            }

            // The bottom margin stands in for the message's bottom padding that was dropped above.
            TopTipsActionButton(
                parts = parts,
                modifier = Modifier
                    .padding(start = actionStartPadding, top = ActionTopMargin, bottom = MultiActionBottomMargin)
            )
        }
    }
}
