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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val TextToButtonGap: Dp = 4.dp

/**
 * This matches the title-to-message spacing, so the gap above the action equals the gap between
 * title and message.
 */
private val ActionTopMargin: Dp = TopTipsDefaults.titleMessageSpacing

private val MultiActionBottomMargin: Dp = 14.dp

// Stacked layout: the title row with its optional start icon and close button,
// the message below it, and the optional action button under the whole block.
@Composable
private fun TopTipsTitledStackedLayout(
    parts: TopTipsParts,
    arrangement: TopTipsArrangement
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = TopTipsDefaults.horizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            if (parts.startIcon != null) {
                TopTipsIcon(
                    size = TopTipsDefaults.titleIconSize,
                    modifier = Modifier.padding(top = arrangement.iconTop),
                    content = parts.startIcon
                )
                // The spacer exists only with an icon, so text starts flush when there is none.
                Spacer(Modifier.width(TopTipsDefaults.titleIconSpacing))
            }
            // weight(1f) gives the text column whatever width the icon leaves, so long text wraps
            // instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Weighting the title keeps the close button pinned to the end of the row.
                    TopTipsTitle(
                        modifier = Modifier.weight(1f).padding(top = TopTipsDefaults.verticalPadding),
                        parts = parts
                    )
                    if (parts.onClose != null) {
                        // The gap exists only with a close button, so the title can use the full
                        // width otherwise.
                        Spacer(Modifier.width(TextToButtonGap))
                        TopTipsCloseButton(
                            modifier = Modifier.padding(top = arrangement.closeTop),
                            colors = parts.colors,
                            onClick = parts.onClose
                        )
                    }
                }
                // With an action, the message gets no bottom padding because the action's top
                // margin supplies that gap. Without one, verticalPadding closes the block.
                TopTipsMessage(
                    modifier =
                        Modifier.fillMaxWidth()
                            .padding(
                                bottom =
                                    if (parts.action != null)
                                        0.dp
                                    else TopTipsDefaults.verticalPadding
                            ),
                    parts = parts
                )
            }
        }
        if (parts.action != null) {
            // Align the action with the text column, past the start icon if there is one
            TopTipsActionButton(
                modifier =
                    Modifier.padding(
                        start = if (parts.startIcon != null) {
                            TopTipsDefaults.titleIconSize + TopTipsDefaults.titleIconSpacing
                        } else {
                            0.dp
                        },
                        top = ActionTopMargin,
                        bottom = MultiActionBottomMargin
                    ),
                parts = parts
            )
        }
    }
}
