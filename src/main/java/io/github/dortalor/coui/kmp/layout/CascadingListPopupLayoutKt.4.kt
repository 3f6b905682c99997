package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.DropdownGroupDivider
import io.github.dortalor.coui.kmp.basic.DropdownHeaderItem
import io.github.dortalor.coui.kmp.basic.DropdownHorizontalItems
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.ListPopupColumn
import io.github.dortalor.coui.kmp.basic.PopupDropdownRow

/**
 * File-level flag, so the depth warning prints at most once for all popups, not once per popup.
 */
private var deeperChildrenWarned = false

/**
 * 主列：支持 [DropdownHeaderItem] 分组标题、
 * [DropdownGroupDivider] 多分组分隔、[DropdownHorizontalItems] 横向小按钮组。
 * 有子级的条目带展开箭头；命中时整行高亮。
 */
@Composable
private fun CascadingMainColumn(
    entries: List<DropdownEntry>,
    expandedItem: DropdownItem?,
    holdExpandedRow: Boolean,
    dropdownColors: DropdownColors,
    onExpand: (DropdownItem) -> Unit,
    onLeafSelected: (DropdownItem) -> Unit,
    onAnchorRow: (DropdownItem, LayoutCoordinates) -> Unit,
) {
    val totalItems = entries.sumOf { it.items.size }
    val showGroupDividers = totalItems >= 3
    // If any item has an icon, every row reserves the icon slot so the text lines up.
    val reserveIconSlot = remember(entries) { entries.any { e -> e.items.any { it.icon != null } } }
    val lastEntryIndex = entries.lastIndex
    ListPopupColumn {
        entries.forEachIndexed { entryIndex, entry ->
            if (entry.horizontal) {
                key("horizontal", entryIndex) {
                    val onSelect = remember(entry, onLeafSelected) {
                        { i: Int ->
                            val picked = entry.items.getOrNull(i)
                            // An index outside the items is ignored.
                            if (picked != null) onLeafSelected(picked)
                        }
                    }
                    DropdownHorizontalItems(
                        items = entry.items,
                        onItemSelect = onSelect,
                        enabled = entry.enabled,
                        dropdownColors = dropdownColors,
                    )
                }
                if (entryIndex != lastEntryIndex) {
                    key("divider", entryIndex) { DropdownGroupDivider() }
                }
            } else {
                entry.title?.let { t ->
                    key("header", entryIndex) {
                        DropdownHeaderItem(
                            text = t,
                            headerColor = dropdownColors.headerColor,
                        )
                    }
                }
                entry.items.forEachIndexed { itemIndex, item ->
                    key(entryIndex, itemIndex) {
                        // An empty children list counts as none, so the row acts as a leaf with no
                        // chevron.
                        val children = item.children?.takeIf { it.isNotEmpty() }
                        // Only grandchildren are checked. Anything below the second level is never
                        // rendered, and this warning is the only sign of it.
                        if (children != null && !deeperChildrenWarned && children.any { !it.children.isNullOrEmpty() }) {
                            deeperChildrenWarned = true
                            println("[CascadingListPopup] Cascading depth is limited to 2; deeper children are ignored.")
                        }
                        val hasChildren = children != null
                        val rowEnabled = entry.enabled && item.enabled
                        // Identity, not equality: an equal but different item instance does not
                        // show as expanded.
                        val isChevronExpanded = expandedItem === item
                        val isHeldActive = holdExpandedRow && expandedItem === item
                        val onChevronClick = if (hasChildren) remember(onExpand, item) { { onExpand(item) } } else null
                        // Reports this row's position on every layout pass, so the submenu can be
                        // anchored to it.
                        val rowModifier = Modifier.onGloballyPositioned { onAnchorRow(item, it) }
                        val itemOnClick = remember(children, onExpand, item, onLeafSelected) {
                            {
                                // Rows with children only expand on click and are never reported
                                // as selected.
                                if (children != null) onExpand(item) else onLeafSelected(item)
                            }
                        }
                        PopupDropdownRow(
                            item = item,
                            selected = item.selected,
                            dropdownColors = dropdownColors,
                            enabled = rowEnabled,
                            showChevron = hasChildren,
                            chevronExpanded = isChevronExpanded,
                            onChevronClick = onChevronClick,
                            rowModifier = rowModifier,
                            onClickWithoutIndication = itemOnClick,
                            showEntryLeadingSpacer = reserveIconSlot,
                            horizontalRowFullContentWidth = false,
                            forceEntryHover = isHeldActive,
                        )
                    }
                }
                // List groups get a divider only when all entries hold at least 3 items together:
                // two one-item groups give 2, so no divider. Horizontal groups above always get
                // one unless they come last.
                if (entryIndex != lastEntryIndex && showGroupDividers) {
                    key("divider", entryIndex) { DropdownGroupDivider() }
                }
            }
        }
    }
}
