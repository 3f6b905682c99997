package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Reads the pressed state of a horizontal dropdown cell.
private fun isDropdownHorizontalCellPressed(pressedState: State<Boolean>): Boolean {
    // Reading value at call time makes the calling snapshot scope track pressedState, so that
    // scope re-runs when it changes.
    return pressedState.value  }

// The following functions re-invoke the dropdown composables when their recompose scope restarts.
@Composable
internal fun DialogDropdownRowRestart(
    item: DropdownItem,
    isSelected: Boolean,
    index: Int,
    dropdownColors: DropdownColors,
    enabled: Boolean,
    onSelectedIndexChange: (Int) -> Unit
) = DialogDropdownRow(item, isSelected, index, dropdownColors, enabled, onSelectedIndexChange)

@Composable
internal fun DropdownGroupDividerRestart(modifier: Modifier, color: Color) = DropdownGroupDivider(modifier, color)

@Composable
internal fun DropdownHeaderItemRestart(text: String, modifier: Modifier, color: Color) = DropdownHeaderItem(text, modifier, color)

/**
 * isSelected/isEnabled and isFirst/isLast are same-typed neighbours; keep the call order aligned
 * with DropdownHorizontalCell.
 */
@Composable
internal fun DropdownHorizontalCellRestart(
    item: DropdownItem,
    isSelected: Boolean,
    isEnabled: Boolean,
    dropdownColors: DropdownColors,
    isFirst: Boolean,
    isLast: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?
) = DropdownHorizontalCell(item, isSelected, isEnabled, dropdownColors, isFirst, isLast, onClick, onLongClick)

@Composable
internal fun DropdownHorizontalItemsRestart(
    items: List<DropdownItem>,
    onItemClick: (Int) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    dropdownColors: DropdownColors
) = DropdownHorizontalItems(items, onItemClick, modifier, enabled, dropdownColors)

/**
 * Arguments are passed by position, so their order must match DropdownImpl's parameters. The run
 * of Booleans (showDivider, isFirst, isLast, isPopup) would still compile if swapped, so check
 * them by name when that signature changes.
 */
@Composable
internal fun DropdownImplRestart(
    item: DropdownItem,
    index: Int,
    isSelected: Boolean,
    selectedIndex: Int,
    dropdownColors: DropdownColors,
    enabled: Boolean,
    showDivider: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    isPopup: Boolean,
    onSelectedIndexChange: ((Int) -> Unit)?
) = DropdownImpl(
    item,
    index,
    isSelected,
    selectedIndex,
    dropdownColors,
    enabled,
    showDivider,
    isFirst,
    isLast,
    isPopup,
    onSelectedIndexChange
)

/**
 * Forwarded by position. The pairs isFirst/isLast and showIcon/showCheck/isCompact share a type,
 * so a reordered signature compiles silently.
 */
@Composable
internal fun PopupDropdownRowRestart(
    item: DropdownItem,
    isSelected: Boolean,
    dropdownColors: DropdownColors,
    enabled: Boolean,
    showDivider: Boolean,
    isFirst : Boolean,
    isLast : Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    showIcon: Boolean,
    showCheck: Boolean,
    isCompact: Boolean,
    onLongClick: (() -> Unit)?
) = PopupDropdownRow(
    item,
    isSelected,
    dropdownColors,
    enabled,
    showDivider,
    isFirst,
    isLast,
    onClick,
    modifier,
    showIcon,
    showCheck,
    isCompact,
    onLongClick
)
