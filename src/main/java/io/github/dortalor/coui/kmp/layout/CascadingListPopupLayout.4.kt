package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.ListPopupColumn
import io.github.dortalor.coui.kmp.basic.LocalPopupListRole
import io.github.dortalor.coui.kmp.basic.PopupDropdownRow
import io.github.dortalor.coui.kmp.basic.PopupListRole

// Sub-menu parts of the cascading list popup: the sub-list provider and
// the column that draws a parent's children as rows.

@Composable
private fun CascadingSubList(
    parent: DropdownItem,
    showHeader: Boolean,
    headerActive: Boolean,
    dropdownColors: DropdownColors,
    onHeaderClick: () -> Unit,
    onLeafSelected: (DropdownItem) -> Unit,
) {
    // Anything composed inside reads PopupListRole.Sub from LocalPopupListRole.
    CompositionLocalProvider(LocalPopupListRole provides PopupListRole.Sub) {
        CascadingSubColumn(
            parent,
            showHeader,
            headerActive,
            dropdownColors,
            onHeaderClick,
            onLeafSelected,
        )
    }
}

@Composable
private fun CascadingSubColumn(
    parent: DropdownItem,
    showHeader: Boolean,
    headerActive: Boolean,
    dropdownColors: DropdownColors,
    onHeaderClick: () -> Unit,
    onLeafSelected: (DropdownItem) -> Unit,
) {
    // A parent with null children still gets a column, holding just the header or nothing.
    val children = parent.children.orEmpty()
    // One icon-slot flag is shared by the header and every child row, so their text lines up even
    // when only some rows have icons. The header's icon counts only while the header is shown.
    val reserveIconSlot = remember(parent, showHeader) {
        (showHeader && parent.icon != null) || children.any { item -> item.icon != null }
    }

    ListPopupColumn {
        if (showHeader) {
            // The header doubles as the back row: both a plain click and the back click go to
            // onHeaderClick.
            PopupDropdownRow(
                item = parent,
                selected = parent.selected,
                dropdownColors = dropdownColors,
                enabled = parent.enabled,
                isBackRow = true,
                forceFocusedStyle = headerActive,
                forceMainTextColor = headerActive,
                onClick = onHeaderClick,
                isHeaderRow = true,
                reserveIconSlot = reserveIconSlot,
                onBackClick = onHeaderClick,
            )
        }

        // Rows are keyed by position, so reordered children reuse the state of the slot they land
        // in.
        children.forEachIndexed { index, child ->
            key(index) {
                PopupDropdownRow(
                    item = child,
                    selected = child.selected,
                    dropdownColors = dropdownColors,
                    enabled = child.enabled,
                    isBackRow = false,
                    forceFocusedStyle = false,
                    forceMainTextColor = false,
                    reserveIconSlot = reserveIconSlot,
                    onClick = remember(onLeafSelected, child) { { onLeafSelected(child) } },
                )
            }
        }
    }
}
