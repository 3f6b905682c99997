/*
 * Lays out a list of entrance cards as a vertical grid, where large items take a full row and
 * small items sit two to a row. CardEntrancePreference groups the items into rows with toRows and
 * draws each row either as one full-width LargeEntranceCard or as a Row of equally weighted
 * SmallEntranceCards. Both card variants hand off to EntranceCard, which decides from the item's
 * enabled flag and onClick whether the card is clickable, gets press feedback and has the button
 * role. The same CardEntrancePreferenceColors instance colors every card.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.basic.Card
import io.github.dortalor.coui.kmp.basic.CardDefaults
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.PressFeedbackType

@Composable
public fun CardEntrancePreference(
    items: List<CardEntranceItem>,
    modifier: Modifier = Modifier,
    colors: CardEntrancePreferenceColors = CardEntrancePreferenceDefaults.cardEntrancePreferenceColors(),
) {
    // An empty list draws nothing, not even the Column, which also guarantees that every row built
    // below is non-empty for row.first().
    if (items.isEmpty()) return
    // Keyed on items, so rows are only rebuilt when the list changes.
    val rows = remember(items) { items.toRows() }

    Column(modifier = modifier.fillMaxWidth()) {
        rows.forEachIndexed { index, row ->
            if (index > 0) {
                // The gap above a row depends on the type of that row, not the previous one: a
                // small pair followed by a large item gets LargeRowSpacing before the large card.
                val spacing = if (row.first().type == CardEntranceType.Large) {
                    CardEntrancePreferenceDefaults.LargeRowSpacing
                } else {
                    CardEntrancePreferenceDefaults.SmallRowSpacing
                }
                Spacer(modifier = Modifier.height(spacing))
            }
            val firstItem = row.first()
            if (firstItem.type == CardEntranceType.Large) {
                LargeEntranceCard(
                    item = firstItem,
                    colors = colors,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // The Min intrinsic height, combined with fillMaxHeight on each card, makes both
                // cards in a pair as tall as the taller one.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(CardEntrancePreferenceDefaults.ColumnSpacing),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { item ->
                        SmallEntranceCard(
                            item = item,
                            colors = colors,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                    // A lone small card keeps half the row width.
                    if (row.size == 1) {
                        // This spacer has the same weight as the card, so the row's width is split
                        // evenly between them.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

// Large items get a row of their own; consecutive small items are paired two per row.
private fun List<CardEntranceItem>.toRows(): List<List<CardEntranceItem>> {
    val result = ArrayList<List<CardEntranceItem>>()
    var pendingSmall: CardEntranceItem? = null

    fun flushPendingSmall() {
        pendingSmall?.let { result += listOf(it) }
        pendingSmall = null
    }

    // Worked example: [S1, S2, S3, L, S4] becomes [[S1, S2], [S3], [L], [S4]].
    forEach { item ->
        if (item.type == CardEntranceType.Large) {
            // An unpaired small item is emitted as its own row before the large item, so the
            // original order is kept.
            flushPendingSmall()
            result += listOf(item)
        } else if (pendingSmall == null) {
            pendingSmall = item
        } else {
            // pendingSmall is a var captured and changed by the local function, so Kotlin cannot
            // smart-cast it and the null check must be explicit.
            result += listOf(checkNotNull(pendingSmall), item)
            pendingSmall = null
        }
    }
    // Emits a trailing small item when the list holds an odd number of small items after the last
    // large one.
    flushPendingSmall()
    return result
}

@Composable
private fun EntranceCard(
    item: CardEntranceItem,
    cornerRadius: Dp,
    insideMargin: PaddingValues,
    colors: CardEntrancePreferenceColors,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // A card is interactive only when it is enabled and has a handler. Otherwise it gets no button
    // role, no sink feedback and a null onClick.
    val isClickable = item.enabled && item.onClick != null
    Card(
        modifier = if (isClickable) modifier.semantics { role = Role.Button } else modifier,
        cornerRadius = cornerRadius,
        insideMargin = insideMargin,
        colors = CardDefaults.defaultColors(colors.containerColor),
        pressFeedbackType = if (isClickable) PressFeedbackType.Sink else PressFeedbackType.None,
        onClick = item.onClick.takeIf { isClickable },
        content = { content() },
    )
}

@Composable
private fun SmallEntranceCard(
    item: CardEntranceItem,
    colors: CardEntrancePreferenceColors,
    modifier: Modifier = Modifier,
) {
    EntranceCard(
        item = item,
        cornerRadius = CardEntrancePreferenceDefaults.SmallCornerRadius,
        insideMargin = CardEntrancePreferenceDefaults.SmallInsideMargin,
        colors = colors,
        modifier = modifier,
    ) {
        // Filling the card height lets the weighted text block below take up whatever vertical
        // space the icon leaves.
        Column(modifier = Modifier.fillMaxHeight()) {
            item.icon?.let { icon ->
                Box(modifier = Modifier.align(Alignment.Start)) { icon() }
            }
            // Taking the remaining height is what lets a shorter card stretch to match its taller
            // neighbour in the pair.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.title,
                    modifier = Modifier.padding(top = CardEntrancePreferenceDefaults.SmallTitleTopMargin),
                    color = colors.titleColor(item.enabled),
                    style = COUITheme.textStyles.headlineXS,
                )
                // The summary color depends on both enabled and statusOn, while the title color
                // depends only on enabled.
                item.summary?.let { summary ->
                    Text(
                        text = summary,
                        modifier = Modifier.padding(top = CardEntrancePreferenceDefaults.SmallSummaryTopMargin),
                        color = colors.summaryColor(item.enabled, item.statusOn),
                        style = COUITheme.textStyles.bodyXS,
                    )
                }
            }
        }
    }
}

@Composable
private fun LargeEntranceCard(
    item: CardEntranceItem,
    colors: CardEntrancePreferenceColors,
    modifier: Modifier = Modifier,
) {
    EntranceCard(
        item = item,
        cornerRadius = CardEntrancePreferenceDefaults.LargeCornerRadius,
        insideMargin = CardEntrancePreferenceDefaults.LargeInsideMargin,
        colors = colors,
        modifier = modifier,
    ) {
        // In a large card the icon sits to the left of the text, both centered vertically.
        Row(verticalAlignment = Alignment.CenterVertically) {
            item.icon?.let { icon ->
                icon()
                // The gap is added only when an icon exists, so text in a card without an icon
                // starts at the inner margin.
                Spacer(modifier = Modifier.width(CardEntrancePreferenceDefaults.LargeIconSpacing))
            }
            Column {
                Text(
                    text = item.title,
                    color = colors.titleColor(item.enabled),
                    style = COUITheme.textStyles.headlineXS,
                )
                item.summary?.let { summary ->
                    Text(
                        text = summary,
                        modifier = Modifier.padding(top = CardEntrancePreferenceDefaults.LargeSummaryTopMargin),
                        color = colors.summaryColor(item.enabled, item.statusOn),
                        style = COUITheme.textStyles.bodyXS,
                    )
                }
            }
        }
    }
}
