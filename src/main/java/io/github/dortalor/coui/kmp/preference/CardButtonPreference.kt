/*
 * Renders tappable card buttons, either singly or as a grid. CardButtonPreferenceGroup splits
 * items into rows of a fixed column count and passes each item to CardButtonPreference. That
 * function wraps an optional icon and a centred title in a Card whose button role, sink press
 * feedback and click handler are active only when the card is enabled and has a callback. The
 * title is drawn by CardButtonTitle, which drops to a smaller font once if the single-line text
 * overflows. Sizes, spacing and colours come from CardButtonPreferenceDefaults and the passed
 * CardButtonPreferenceColors.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import io.github.dortalor.coui.kmp.basic.Card
import io.github.dortalor.coui.kmp.basic.CardDefaults
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.PressFeedbackType

@Composable
fun CardButtonPreference(
    title: String,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    cornerRadius: Dp = CardButtonPreferenceDefaults.CornerRadius,
    insideMargin: PaddingValues = CardButtonPreferenceDefaults.InsideMargin,
    colors: CardButtonPreferenceColors = CardButtonPreferenceDefaults.cardButtonPreferenceColors(),
    icon: @Composable (() -> Unit)? = null,
) {
    // Both conditions must hold: an enabled card with a null onClick gets no Button role, no press
    // feedback and no click handler, so it behaves as a static card.
    val clickable = enabled && onClick != null
    val semanticsModifier =
        if (clickable) {
            modifier.semantics { role = Role.Button }
        } else {
            modifier
        }
    Card(
        modifier = semanticsModifier,
        colors = CardDefaults.defaultColors(color = colors.containerColor),
        pressFeedbackType = if (clickable) PressFeedbackType.Sink else PressFeedbackType.None,
        onClick = if (clickable) onClick else null,
        cornerRadius = cornerRadius,
        insideMargin = insideMargin,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (icon != null) {
                Box(contentAlignment = Alignment.Center) {
                    icon()
                }
            }

            // The colour follows enabled rather than clickable, so an enabled card without a
            // callback still shows the enabled title colour.
            val titleColor = colors.titleColor(enabled)
            CardButtonTitle(
                title = title,
                color = titleColor,
                modifier = if (icon != null) Modifier.padding(top = CardButtonPreferenceDefaults.TitleTopMargin) else Modifier,
            )
        }
    }
}

@Composable
private fun CardButtonTitle(
    title: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // 首次溢出截断后永久切到小号字体，标题变化时重置。
    var isSmallFont by remember(title) { mutableStateOf(false) }
    val baseTextStyle = COUITheme.textStyles.bodyXS
    val currentFontSize =
        if (isSmallFont) CardButtonPreferenceDefaults.SmallTitleFontSize else CardButtonPreferenceDefaults.TitleFontSize

    val scaledTextStyle =
        baseTextStyle.copy(
            fontSize = currentFontSize,
            lineHeight =
                if (baseTextStyle.lineHeight.isSpecified) {
                    // Line height scales by the same ratio as the font size. For example, if the
                    // base style were 12sp with a 16sp line height and the current size were 10sp,
                    // the scale would be about 0.833 and the line height about 13.3sp.
                    val scale = currentFontSize.value / baseTextStyle.fontSize.value
                    baseTextStyle.lineHeight * scale
                } else {
                    TextUnit.Unspecified
                },
        )

    Text(
        text = title,
        modifier = modifier.fillMaxWidth(),
        color = color,
        style = scaledTextStyle,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { layoutResult ->
            if (!isSmallFont && layoutResult.hasVisualOverflow) {
                // Writing this state recomposes the text with the smaller size. The guard above
                // stops repeated writes, so text that still overflows at the small size is just
                // ellipsized.
                isSmallFont = true
            }
        },
    )
}

@Composable
fun CardButtonPreferenceGroup(
    items: List<CardButtonItem>,
    modifier: Modifier = Modifier,
    columns: Int = CardButtonPreferenceDefaults.Columns,
    colors: CardButtonPreferenceColors = CardButtonPreferenceDefaults.cardButtonPreferenceColors(),
) {
    // An empty list emits nothing at all, not even the outer column.
    if (items.isEmpty()) return

    // A zero or negative column count falls back to one card per row.
    val columnCount = columns.coerceAtLeast(1)
    // For example, five items with three columns give one row of three and one row of two.
    val rows = remember(columnCount, items) { items.chunked(columnCount) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(CardButtonPreferenceDefaults.RowSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(CardButtonPreferenceDefaults.ColumnSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { item ->
                    CardButtonPreference(
                        title = item.title,
                        onClick = item.onClick,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        enabled = item.enabled,
                        colors = colors,
                        icon = item.icon,
                    )
                }

                // Weighted spacers pad a short final row so its cards keep the same width as cards
                // in full rows. With five items and three columns, the last row gets one spacer.
                repeat(columnCount - rowItems.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
