package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Built once at file level, so rows do not allocate these modifiers on every recomposition.
 */
private val TitleWidthModifier = Modifier.widthIn(max = DropdownDefaults.maxItemTextWidth)

private val StateIconModifier = Modifier.size(DropdownDefaults.checkIconSize)

private val TitleEndGapModifier = Modifier.width(DropdownDefaults.checkIconStartPadding)

private val HintCellModifier = Modifier.widthIn(max = DropdownDefaults.hintMaxWidth)

private val HintEndGapModifier = Modifier.width(DropdownDefaults.hintEndPadding)

@Composable
internal fun PopupDropdownRow(
    item: DropdownItem,
    isSelected: Boolean,
    dropdownColors: DropdownColors,
    enabled: Boolean,
    hasSubmenu: Boolean,
    submenuExpanded: Boolean,
    submenuHeader: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    held: Boolean = false,
    pressHandoff: Boolean = false,
    reserveIconSlot: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    // Order sets priority: disabled overrides alert, and alert overrides selection.
    val titleColor = when {
        !enabled -> dropdownColors.disabledContentColor
        item.alert -> dropdownColors.alertContentColor
        isSelected -> dropdownColors.selectedContentColor
        else -> dropdownColors.contentColor
    }
    val summaryColor = if (isSelected) {
        dropdownColors.selectedSummaryColor
    } else {
        dropdownColors.summaryColor
    }
    val baseBackground = if (isSelected) {
        dropdownColors.selectedContainerColor
    } else {
        dropdownColors.containerColor
    }
    val backgroundColor = baseBackground
    // Read inside drawBehind, so a selection change only redraws the background instead of
    // rebuilding the modifier chain.
    val backgroundColorState = rememberUpdatedState(backgroundColor)
    // Disabled rows drop the hint entirely, not just its color.
    val hint = item.hint.takeIf { enabled }
    val stateIcon = item.stateIcon
    val showStateIcon = hasSubmenu || stateIcon != null || isSelected
    // An open submenu or its header uses the selected indicator color. Otherwise a submenu arrow
    // keeps its own color even when the row is selected.
    val stateColor = when {
        !enabled -> dropdownColors.disabledContentColor
        item.alert -> dropdownColors.alertContentColor
        hasSubmenu && (submenuExpanded || submenuHeader) -> dropdownColors.selectedIndicatorColor
        hasSubmenu -> dropdownColors.submenuIndicatorColor
        isSelected -> dropdownColors.selectedIndicatorColor
        else -> dropdownColors.submenuIndicatorColor
    }
    // Starts as true and is corrected once the title reports its line count, so the row can get a
    // taller layout after the first pass. A summary always makes the row multi-line.
    var singleLine by remember { mutableStateOf(true) }
    // The click lambda handed to popupListItem stays the same while still calling the latest
    // onClick.
    val currentOnClick by rememberUpdatedState(onClick)
    Row(
        modifier = modifier
            .drawBehind { drawRect(backgroundColorState.value) }
            .popupListItem(
                selected = isSelected,
                enabled = enabled,
                role = if (hasSubmenu) Role.Button else Role.RadioButton,
                hasLeadingIcon = item.icon != null || reserveIconSlot,
                singleLine = singleLine && item.summary == null,
                expandable = hasSubmenu,
                held = held,
                pressHandoff = pressHandoff,
                onLongClick = onLongClick,
                onClick = { currentOnClick() },
            )
            .then(PopupRowModifier),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty slot keeps the text aligned with sibling rows that have icons.
        item.icon?.invoke(IconCellModifier)
            ?: if (reserveIconSlot) Spacer(IconCellModifier) else Unit
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.text,
                modifier = TitleWidthModifier,
                color = titleColor,
                fontWeight = if (submenuHeader) FontWeight.Medium else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (item.summary == null) DropdownDefaults.titleMaxLines else DropdownDefaults.titleWithSummaryMaxLines,
                onTextLayout = { singleLine = it.lineCount <= 1 },
                style = COUITheme.textStyles.bodyL,
            )
            item.summary?.let {
                Text(
                    text = it,
                    modifier = TitleWidthModifier,
                    color = summaryColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = DropdownDefaults.summaryMaxLines,
                    style = COUITheme.textStyles.bodyXS,
                )
            }
        }
        // 标题和尾部动作之间只放一个稳定间距；hint 是否存在不改变尾部动作的水平位置。
        if (hint != null || showStateIcon) {
            Spacer(TitleEndGapModifier)
        }
        hint?.let {
            // 不同字号/语言下 hint 文字宽度可能变化。固定外层最大宽度，再居中放入内容，
            // 可以限制长 hint 占用空间，同时让短 hint 垂直居中且不推动尾部状态动作。
            Box(
                modifier = HintCellModifier,
                contentAlignment = Alignment.Center,
            ) {
                it()
            }
            // With no trailing icon, the hint ends the row without an extra gap.
            if (showStateIcon) Spacer(HintEndGapModifier)
        }
        if (showStateIcon) {
            // SrcIn keeps the icon's shape but replaces its colors with stateColor. The filter is
            // rebuilt only when that color changes.
            val colorFilter = remember(stateColor) { BlendModeColorFilter(stateColor, BlendMode.SrcIn) }
            // The submenu arrow wins over any stateIcon. The check fallback is reached only for
            // selected rows, because showStateIcon is false otherwise.
            Image(
                imageVector = if (hasSubmenu) PopupMenuIcons.expandableIndicator else stateIcon ?: PopupMenuIcons.check,
                contentDescription = null,
                modifier = StateIconModifier,
                colorFilter = colorFilter,
            )
        }
    }
}
