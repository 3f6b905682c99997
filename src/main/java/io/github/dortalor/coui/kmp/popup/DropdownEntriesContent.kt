/*
 * Renders dropdown entries in two forms: a popup list and a dialog choice list. In the popup,
 * horizontal entries become a single row and other entries become vertical groups with an optional
 * title and dividers between them. The dialog skips horizontal entries and shows each item as a
 * row with a radio button. Both forms report a click as the entry's index plus the item's index
 * within that entry. When freezeSelection is set, the dialog shows the checked state remembered in
 * DropdownDialogOpenedSelection, which is updated on each composition before any row reads it.
 */
package io.github.dortalor.coui.kmp.popup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownDefaults
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.DropdownGroupDivider
import io.github.dortalor.coui.kmp.basic.DropdownHeaderItem
import io.github.dortalor.coui.kmp.basic.DropdownHorizontalItems
import io.github.dortalor.coui.kmp.basic.DropdownImpl
import io.github.dortalor.coui.kmp.basic.RadioButton
import io.github.dortalor.coui.kmp.basic.RadioButtonDefaults
import io.github.dortalor.coui.kmp.preference.ListPreferenceColors
import io.github.dortalor.coui.kmp.preference.ListPreferenceDefaults
import io.github.dortalor.coui.kmp.preference.PreferenceChoiceList
import io.github.dortalor.coui.kmp.preference.SelectPanelItem
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Dividers between vertical groups appear only when all entries together hold at least this many
 * items: 1+1 items (total 2) get none, 2+1 items (total 3) get one.
 */
const val POPUP_GROUP_MIN_ITEMS = 3

/**
 * Header padding is the panel's inner margin minus the dropdown's own horizontal padding, so the
 * two are not added together.
 */
private val DialogHeaderModifier = Modifier.padding(
    horizontal = ListPreferenceDefaults.panelInsideMargin.width - DropdownDefaults.insideHorizontalPadding
)
private val DialogIconModifier = Modifier.padding(
    top = 20.dp, end = 16.dp, bottom = 20.dp
)

@Composable
fun DropdownEntriesPopupContent(
    entries: List<DropdownEntry>,
    dropdownColors: DropdownColors,
    onItemClick: (entryIdx: Int, itemIdx: Int) -> Unit
) {
    val lastEntryIdx = entries.lastIndex
    val totalItems = entries.sumOf { it.items.size }
    // Only vertical groups use this; a horizontal entry gets a divider whenever it is not the last
    // entry.
    val showGroupDivider = totalItems >= POPUP_GROUP_MIN_ITEMS
    // This is recomputed only when entries changes. If any item in any entry has an icon, every
    // vertical item reserves an icon slot.
    val anyDropdownIcon = remember(entries) { entries.any { e -> e.items.any { it.icon != null } } }
    entries.forEachIndexed { entryIdx, entry ->
        if (entry.horizontal) {
            DropdownHorizontalItems(
                items = entry.items,
                onItemClick = { itemIdx -> onItemClick(entryIdx, itemIdx) },
                enabled = entry.enabled,
                dropdownColors = dropdownColors
            )
            // The item index from the row is paired with this entry's position before it reaches
            // onItemClick.
            if (entryIdx != lastEntryIdx) {
                DropdownGroupDivider()
            }
        } else {
            // A header is drawn only when the entry has a title.
            entry.title?.let { DropdownHeaderItem(it, color = dropdownColors.headerColor) }
            // An item is enabled only if both it and its entry are enabled. Its index counts
            // within this entry, not across all entries.
            entry.items.forEachIndexed { idx, item ->
                DropdownImpl(
                    item = item,
                    index = idx,
                    dropdownColors = dropdownColors,
                    enabled = entry.enabled && item.enabled,
                    reserveIconSlot = anyDropdownIcon,
                    isSelected = item.selected,
                    optionSize = entry.items.size,
                    onSelectedIndexChange = { onItemClick(entryIdx, it) }
                )
            }
            if (entryIdx != lastEntryIdx && showGroupDivider) {
                DropdownGroupDivider()
            }
        }
    }
}

@Composable
fun DropdownChoiceDialogList(
    entries: List<DropdownEntry>,
    show: Boolean,
    freezeSelection: Boolean,
    dropdownColors: DropdownColors,
    onItemClick: (entryIdx: Int, itemIdx: Int) -> Unit
) {
    val disabledSelectedColor = COUITheme.colorScheme.disable
    // The mapped colors are rebuilt only when the dropdown colors or the theme's disable color
    // change.
    val listColors = remember(dropdownColors, disabledSelectedColor) {
        ListPreferenceColors(
            itemTextColor = dropdownColors.contentColor,
            disabledItemTextColor = dropdownColors.disabledContentColor,
            itemSummaryColor = dropdownColors.summaryColor,
            disabledItemSummaryColor = dropdownColors.disabledContentColor,
            selectedIndicatorColor = dropdownColors.selectedIndicatorColor,
            disabledSelectedIndicatorColor = disabledSelectedColor,
        )
    }
    val indicatorColors = RadioButtonDefaults.radioButtonColors(
        selectedColor = listColors.selectedIndicatorColor,
        disabledSelectedColor = listColors.disabledSelectedIndicatorColor
    )
    // 记录弹窗打开时的勾选状态，freezeSelection 时按它显示勾选
    val openedSelection = remember { DropdownDialogOpenedSelection() }
    // This runs before any row reads isSelected, so the remembered selection reflects the current
    // show state.
    openedSelection.update(show, entries)
    // This is the last entry that actually draws rows; horizontal and empty entries are ignored,
    // so trailing ones don't leave a stray divider.
    val lastVisibleEntryIdx = entries.indexOfLast { !it.horizontal && it.items.isNotEmpty() }
    PreferenceChoiceList {
        entries.forEachIndexed { entryIdx, entry ->
            if (entry.horizontal) return@forEachIndexed
            entry.title?.let { DropdownHeaderItem(it, DialogHeaderModifier, dropdownColors.headerColor) }
            entry.items.forEachIndexed { i, item ->
                val enabled = entry.enabled && item.enabled
                // When frozen, clicks still go to onItemClick, but the checkmark keeps its state
                // from when the dialog opened.
                val selected = if (freezeSelection) openedSelection.isSelected(entryIdx, i) else item.selected
                // For entries [A with 2 items, B horizontal, C empty], lastVisibleEntryIdx is 0,
                // so only A's item at index 1 has no divider.
                val showDivider = entryIdx != lastVisibleEntryIdx || i != entry.items.lastIndex
                SelectPanelItem(
                    item.text,
                    item.summary,
                    selected,
                    null,
                    showDivider = showDivider,
                    colors = listColors,
                    enabled = enabled,
                    onClick = { onItemClick(entryIdx, i) },
                    icon = item.icon?.let {
                        {
                            // The caller's icon gets fixed padding and is centered in its slot.
                            Box(DialogIconModifier, contentAlignment = Alignment.Center) {
                                it(Modifier)
                            }
                        }
                    },
                    endContent = {
                        RadioButton(
                            selected, null, colors = indicatorColors, enabled = enabled
                        )
                    }
                )
            }
        }
    }
}
