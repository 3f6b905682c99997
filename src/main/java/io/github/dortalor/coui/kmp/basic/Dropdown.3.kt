package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.check
import io.github.dortalor.coui.kmp.theme.COUITheme

@Composable
private fun DialogDropdownRow(
    item: DropdownItem,
    isSelected: Boolean,
    index: Int,
    dropdownColors: DropdownColors,
    enabled: Boolean,
    onSelectedIndexChange: (Int) -> Unit,
) {
    val backgroundColor = if (isSelected) dropdownColors.selectedContainerColor else dropdownColors.containerColor
    // The draw lambda reads this state during drawing, so a background colour change repaints the
    // row instead of relying on a newly captured colour.
    val currentBackgroundColor = rememberUpdatedState(backgroundColor)
    // The check icon is always composed and only made transparent, so the row keeps the same width
    // whether or not it is selected.
    val checkColor = when {
        !isSelected -> Color.Transparent
        !enabled -> dropdownColors.disabledContentColor
        else -> dropdownColors.selectedIndicatorColor
    }
    // Disabled wins over alert, and alert wins over selected, so a selected alert row stays red.
    val titleColor = when {
        !enabled -> dropdownColors.disabledContentColor
        item.alert -> dropdownColors.alertContentColor
        isSelected -> dropdownColors.selectedContentColor
        else -> dropdownColors.contentColor
    }
    val summaryColor = if (isSelected) dropdownColors.selectedSummaryColor else dropdownColors.summaryColor
    // The click lambda reads this state, so a new callback passed on recomposition is invoked
    // instead of a stale captured one.
    val currentOnSelectedIndexChange = rememberUpdatedState(onSelectedIndexChange)
    // Hints are dropped on disabled rows, which also returns the check icon to its base modifier.
    val validHint = item.hint?.takeIf { enabled }

    Row(
        modifier = Modifier
            .drawBehind {
                // The draw step comes before the padding in the chain, so the fill covers the
                // whole row, including the horizontal padding.
                drawRect(currentBackgroundColor.value)
            }
            .popupListItem(
                selected = isSelected,
                enabled = enabled,
                role = Role.RadioButton,
                hasIcon = item.icon != null,
            ) {
                // Reports this row's position, not the item, so callers map it back to their list.
                currentOnSelectedIndexChange.value(index)
            }
            .then(DialogRowModifier),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 通过 icon 插槽渲染图标；调用方传入的 Modifier 用于将图标限定在 20.dp 方形区域内
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            item.icon?.invoke(DialogIconCellModifier)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.text,
                    color = titleColor,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (item.summary == null) DropdownDefaults.titleMaxLines else DropdownDefaults.titleWithSummaryMaxLines,
                    style = COUITheme.textStyles.bodyXL,
                )
                item.summary?.let {
                    Text(
                        text = it,
                        color = summaryColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = DropdownDefaults.summaryMaxLines,
                        style = COUITheme.textStyles.bodyM,
                    )
                }
            }
        }
    
        validHint?.let {
            Spacer(TitleEndGapModifier)
            Box(
                modifier = HintCellModifier,
                contentAlignment = Alignment.Center,
            ) {
                it()
            }
        }
        // The filter is rebuilt only when the check colour changes, not on every recomposition.
        val checkIconColorFilter = remember(checkColor) {
            // SrcIn keeps the icon's shape and alpha and replaces its colour with checkColor.
            BlendModeColorFilter(color = checkColor, blendMode = BlendMode.SrcIn)
        }
        Image(
            imageVector = COUIIcons.Basic.check,
            contentDescription = null,
            modifier = if (validHint != null) HintedCheckIconModifier else CheckIconBaseModifier,
            colorFilter = checkIconColorFilter,
        )
    }
}

private val MaxSurfaceWidth = 360.dp
private val MaxSurfaceHeight = 520.dp
private val RowVerticalPadding = 4.dp
private val RowHorizontalPadding = 16.dp
/**
 * Rows with an icon get 4 + 2 = 6.dp of vertical padding.
 */
private val IconRowVerticalPadding = RowVerticalPadding + 2.dp
private val IconRowHorizontalPadding = 12.dp
private val RowContentSpacing = 8.dp
private val SelectedRowCornerRadius = 12.dp
private val IconCellSize = 28.dp
private val ColorCellSize = 36.dp
private val ColorRowHorizontalPadding = 6.dp
private val ColorGridVerticalPadding = 6.dp
private val CheckIconStartPadding = 16.dp

/**
 * Keyed on all nine colours, the same inputs return the same DropdownColors instance across
 * recompositions.
 */
@Composable
fun rememberDropdownColors(
    containerColor: Color = COUITheme.colors.popUpBackgroundPrimary,
    contentColor: Color = COUITheme.colors.textPrimary,
    summaryColor: Color = COUITheme.colors.textTertiary,
    selectedContainerColor: Color = COUITheme.colors.selectedBackgroundPrimary,
    selectedContentColor: Color = COUITheme.colors.textPrimary,
    selectedSummaryColor: Color = COUITheme.colors.textTertiary,
    selectedIndicatorColor: Color = COUITheme.colors.selectedIconPrimary,
    alertContentColor: Color = COUITheme.colors.functionalRed,
    disabledContentColor: Color = COUITheme.colors.textDisabled,
): DropdownColors = androidx.compose.runtime.remember(
    containerColor,
    contentColor,
    summaryColor,
    selectedContainerColor,
    selectedContentColor,
    selectedSummaryColor,
    selectedIndicatorColor,
    alertContentColor,
    disabledContentColor,
) {
    DropdownColors(
        containerColor = containerColor,
        contentColor = contentColor,
        summaryColor = summaryColor,
        selectedContainerColor = selectedContainerColor,
        selectedContentColor = selectedContentColor,
        selectedSummaryColor = selectedSummaryColor,
        selectedIndicatorColor = selectedIndicatorColor,
        alertContentColor = alertContentColor,
        disabledContentColor = disabledContentColor,
    )
}


private val DialogRowModifier = Modifier
    .padding(horizontal = RowHorizontalPadding)
    .fillMaxWidth()
    .heightIn(min = RowVerticalPadding * 2 + RowHorizontalPadding + RowContentSpacing)

/**
 * The gap before a hint reuses the check icon's start padding, so both gaps match.
 */
private val TitleEndGapModifier = Modifier.width(DropdownDefaults.checkIconStartPadding)
private val HintCellModifier = Modifier.widthIn(max = DropdownDefaults.hintMaxWidth)

private val CheckIconBaseModifier = Modifier
    .defaultMinSize(minHeight = 1.dp)
    .padding(start = DropdownDefaults.checkIconStartPadding)

/**
 * The width cap comes after the start padding, so it limits only the icon, and the padding is
 * added outside it.
 */
private val HintedCheckIconModifier = CheckIconBaseModifier
    .widthIn(max = DropdownDefaults.hintMaxWidth)

// 对话框图标格子：调用方传入的 Modifier 统一先 size(ColorCellSize)，再 padding，最终渲染在 20.dp 的方形区域内
private val DialogIconCellModifier = Modifier
    .size(ColorCellSize)
    .padding(horizontal = 8.dp, vertical = 8.dp)

private val CheckboxColumnWidth = 40.dp
private val CheckboxEndGap = 8.dp
private val ColorCheckIconSize = 12.dp
private val PlainCheckIconSize = 20.dp
