/*
 * Draws a rounded card that shows a small title header above a column of text rows. The card's
 * clip shape, container color, title color and row text color come from the cornerRadius and
 * colors parameters, and spacing comes from insideMargin and RecommendedPreferenceDefaults. A row
 * becomes a tappable button only when its item has an onClick.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.squircle.LegacySquircleShape
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 推荐设置卡片
 */
@Composable
fun RecommendedPreference(
    title: String,
    items: List<RecommendedItem>,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = RecommendedPreferenceDefaults.cornerRadius,
    colors: RecommendedPreferenceColors = RecommendedPreferenceDefaults.recommendedPreferenceColors(),
    insideMargin: PaddingValues = RecommendedPreferenceDefaults.insideMargin
) {
    // With no items, nothing is drawn at all, not even the header or the card background.
    if (items.isEmpty()) {
        return
    }

    // The clip comes before the background, so the container color is painted only inside the
    // squircle shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(LegacySquircleShape(cornerRadius))
            .background(colors.containerColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Padding modifiers add up, so the header's inset is insideMargin plus the header's own
        // top and bottom spacing.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(insideMargin)
                .padding(
                    top = RecommendedPreferenceDefaults.headerTopPadding,
                    bottom = RecommendedPreferenceDefaults.headerBottomSpacing
                )
                .heightIn(min = RecommendedPreferenceDefaults.headerMinHeight),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = title,
                color = colors.titleColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }


        items.forEachIndexed { index, item ->
            val itemClickModifier = if (item.onClick != null) {
                // The click modifier is chained before the padding, so the whole padded row is the
                // touch target, not just the text.
                Modifier.clickable(
                    role = Role.Button,
                    onClick = item.onClick
                )
            } else {
                // A row with a null onClick gets the plain Modifier, so it has no click handling
                // and no button role.
                Modifier
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(itemClickModifier)
                    .padding(insideMargin)
                    .padding(
                        top = RecommendedPreferenceDefaults.itemVerticalPadding,
                        bottom = if (index == items.lastIndex) {
                            // The last row gets extra bottom space to close the card; for example,
                            // 8dp vertical padding plus 4dp bottomPadding gives 12dp.
                            RecommendedPreferenceDefaults.itemVerticalPadding + RecommendedPreferenceDefaults.bottomPadding
                        } else {
                            RecommendedPreferenceDefaults.itemVerticalPadding
                        }
                    ),
                contentAlignment = Alignment.CenterStart
            ) {
                // Row text takes its size from the theme's bodyM style, while the title above uses
                // a fixed 12.sp.
                Text(
                    text = item.text,
                    color = colors.itemColor,
                    fontSize = COUITheme.textStyles.bodyM.fontSize,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
