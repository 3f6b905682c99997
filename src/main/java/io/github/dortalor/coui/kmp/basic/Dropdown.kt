package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.arrowUpDown

private const val HORIZONTAL_MAX_WITH_TEXT = 3

private const val HORIZONTAL_MAX_ICON_ONLY = 5

private const val HORIZONTAL_LABEL_MAX_LINES = 2

/**
 * The minimum height and width are applied before the padding, so the padding falls inside those
 * minimums rather than adding to them.
 */
private val DialogRowModifier = Modifier
    .heightIn(min = DropdownDefaults.minHeight)
    .widthIn(min = DropdownDefaults.minWidth)
    .fillMaxWidth()
    .padding(horizontal = DropdownDefaults.dialogHorizontalPadding, vertical = DropdownDefaults.middleVerticalPadding)

private val PopupRowModifier = Modifier
    .heightIn(min = DropdownDefaults.popupItemMinHeight)
    .padding(horizontal = DropdownDefaults.insideHorizontalPadding, vertical = DropdownDefaults.middleVerticalPadding)

private val TitleWidthModifier = Modifier
    .widthIn(max = DropdownDefaults.maxItemTextWidth)

/**
 * The end padding sits outside the fixed icon size, so the cell is iconMinSize plus iconEndPadding
 * wide.
 */
private val IconCellModifier = Modifier
    .padding(end = DropdownDefaults.iconEndPadding)
    .size(DropdownDefaults.iconMinSize)

/**
 * sizeIn comes before the end padding, so the 24dp minimum includes that padding. In
 * IconCellModifier the padding is added on top of the icon size instead.
 */
private val DialogIconCellModifier = Modifier
    .sizeIn(minWidth = 24.dp, minHeight = 24.dp)
    .padding(end = DropdownDefaults.iconEndPadding)

private val StateIconModifier = Modifier.size(DropdownDefaults.checkIconSize)

private val CheckIconBaseModifier = Modifier
    .padding(start = DropdownDefaults.checkIconStartPadding)
    .size(DropdownDefaults.checkIconSize)

private val HintedCheckIconModifier = Modifier
    .padding(start = DropdownDefaults.hintEndPadding)
    .size(DropdownDefaults.checkIconSize)

private val TitleEndGapModifier = Modifier.width(DropdownDefaults.checkIconStartPadding)

private val HintEndGapModifier = Modifier.width(DropdownDefaults.hintEndPadding)

private val HintCellModifier = Modifier.widthIn(max = DropdownDefaults.hintMaxWidth)

@Composable
internal fun DropdownImpl(
    item: DropdownItem,
    optionSize: Int,
    isSelected: Boolean,
    index: Int,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors(),
    enabled: Boolean = item.enabled,
    dialogMode: Boolean = false,
    hasSubmenu: Boolean = false,
    submenuExpanded: Boolean = false,
    reserveIconSlot: Boolean = false,
    onSelectedIndexChange: (Int) -> Unit
) {
    // Dialog rows get the index and callback directly, while popup rows get a click lambda already
    // bound to this index.
    if (dialogMode) {
        DialogDropdownRow(
            item = item,
            isSelected = isSelected,
            index = index,
            dropdownColors = dropdownColors,
            enabled = enabled,
            onSelectedIndexChange = onSelectedIndexChange
        )
    } else {
        // Selecting a popup row reports this row's index
        val onClick = remember(onSelectedIndexChange, index) { { onSelectedIndexChange(index) } }
        PopupDropdownRow(
            item,
            isSelected,
            dropdownColors,
            enabled,
            hasSubmenu,
            submenuExpanded,
            false,
            onClick,
            reserveIconSlot = reserveIconSlot
        )
    }
}

/**
 * This is a RowScope extension so the arrow can be centred vertically in its row. It has no
 * content description, so accessibility services skip it.
 */
@Composable
fun RowScope.DropdownArrowEndAction(actionColor: Color, modifier: Modifier = Modifier) {
    // The tint filter is keyed on the colour, so a new ColorFilter is only made when the colour
    // changes.
    val actionColorFilter = remember(actionColor) { ColorFilter.tint(actionColor) }
    Image(
        modifier = modifier
            .size(DropdownDefaults.arrowSize)
            .align(Alignment.CenterVertically),
        imageVector = COUIIcons.Basic.arrowUpDown,
        contentDescription = null,
        colorFilter = actionColorFilter
    )
}
