/*
 * Renders a single-choice preference row that shows the text of the selected entry and, when
 * tapped, opens an overlay dialog listing every entry with a radio button. The row and the dialog
 * share two remembered states: whether the dialog is shown, and which index the dialog highlights.
 * The highlight is copied from the caller's selectedIndex each time the dialog opens. Picking an
 * entry reports its index and closes the dialog, while cancel or dismiss closes it without
 * reporting anything. The value column, the scrollable list and the item row are internal helpers,
 * and the item supports both radio and checkbox semantics.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.HorizontalDivider
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.RadioButton
import io.github.dortalor.coui.kmp.basic.RadioButtonDefaults
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.layout.DialogButtonBar
import io.github.dortalor.coui.kmp.layout.DialogButtonBarAction
import io.github.dortalor.coui.kmp.layout.DialogDefaults
import io.github.dortalor.coui.kmp.layout.ListDialogDefaults
import io.github.dortalor.coui.kmp.overlay.OverlayDialog
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 单选列表项。
 *
 * 提供点击后弹出 Dialog 选择列表。
 */
@Composable
fun ListPreference(
    entries: List<ListPreferenceEntry>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    title: String,
    cancelButtonText: String,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    dialogTitle: String? = title,
    colors: ListPreferenceColors = ListPreferenceDefaults.listPreferenceColors(),
    startAction: @Composable (() -> Unit)? = null,
    bottomAction: @Composable (() -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    enabled: Boolean = true,
    showValue: Boolean = true,
    renderInRootScaffold: Boolean = true,
    onExpandedChange: ((Boolean) -> Unit)? = null,
) {
    // Only setExpanded writes this flag, so every real change is also reported to
    // onExpandedChange.
    val isDialogShown = remember { mutableStateOf(false) }
    // Kept apart from selectedIndex so it can be reset on every open; its initial value is
    // overwritten before the dialog is ever shown.
    val dialogSelectedIndex = remember { mutableIntStateOf(selectedIndex) }
    // Lets the remembered click lambdas read the latest selectedIndex and callback instead of the
    // values captured at first composition.
    val currentSelectedIndex by rememberUpdatedState(selectedIndex)
    val currentOnSelectedIndexChange by rememberUpdatedState(onSelectedIndexChange)
    // Kept as a State and read through .value inside the once-remembered setExpanded, so a new
    // onExpandedChange passed on recomposition is still the one invoked.
    val currentOnExpandedChange = rememberUpdatedState(onExpandedChange)
    // The equality guard makes repeated opens or closes no-ops, so onExpandedChange fires only on
    // a real change. A dismiss request after the dialog is already closed does not report false
    // again.
    val setExpanded = remember {
        { expanded: Boolean ->
            if (isDialogShown.value != expanded) {
                isDialogShown.value = expanded
                currentOnExpandedChange.value?.invoke(expanded)
            }
        }
    }
    val hasEntries = entries.isNotEmpty()
    // An empty entries list disables the row even when enabled is true, so there is never a dialog
    // with nothing to pick.
    val actualEnabled = enabled && hasEntries

    // 打开 Dialog 时先同步当前选中项
    val handleClick = remember(actualEnabled) {
        {
            // The lambda is remembered with actualEnabled as its key, so the captured flag
            // refreshes when it flips. Copying currentSelectedIndex before opening makes a
            // reopened dialog highlight the caller's current value, not one left from an earlier
            // open.
            if (actualEnabled) {
                dialogSelectedIndex.intValue = currentSelectedIndex
                setExpanded(true)
            }
        }
    }

    // getOrNull makes an out-of-range selectedIndex, such as -1 or entries.size, show no value
    // instead of throwing. With showValue false the arrow is still drawn.
    BasicComponent(
        modifier = modifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startAction,
        endActions = {
            val selectedEntry = entries.getOrNull(selectedIndex)
            PreferenceValueEndActions(
                valueText = if (showValue) selectedEntry?.text else null,
                enabled = actualEnabled,
            )
        },
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        role = Role.DropdownList,
        enabled = actualEnabled,
        onClick = handleClick,
    )

    // The dialog is composed only when entries exist, which matches the row being disabled when
    // the list is empty.
    if (entries.isNotEmpty()) {
        OverlayDialog(
            show = isDialogShown.value,
            title = dialogTitle,
            onDismissRequest = { setExpanded(false) },
            renderInRootScaffold = renderInRootScaffold,
            content = {
                PreferenceChoiceList {
                    // Built once per list composition and shared by every radio button.
                    val radioColors = RadioButtonDefaults.radioButtonColors(
                        colors.selectedIndicatorColor,
                        colors.disabledSelectedIndicatorColor,
                    )
                    // Rows compare against dialogSelectedIndex, not selectedIndex. If that index
                    // is out of range, no row is marked.
                    entries.forEachIndexed { index, entry ->
                        val selected = index == dialogSelectedIndex.intValue
                        // checked = null gives radio semantics, and the whole row is the click
                        // target. The RadioButton gets onClick null so it takes no separate click.
                        // Tapping the already selected entry still reports the same index. With
                        // three entries, dividers appear under indices 0 and 1 only.
                        SelectPanelItem(
                            text = entry.text,
                            summary = entry.summary,
                            selected = selected,
                            checked = null,
                            showDivider = index != entries.lastIndex,
                            colors = colors,
                            enabled = entry.enabled,
                            onClick = {
                                currentOnSelectedIndexChange(index)
                                setExpanded(false)
                            },
                            endContent = {
                                RadioButton(
                                    selected = selected,
                                    onClick = null,
                                    colors = radioColors,
                                    enabled = entry.enabled,
                                )
                            },
                        )
                    }
                }
            },
        ) {
            // Only a cancel action is offered. Closing through it reports nothing, so
            // selectedIndex stays unchanged.
            DialogButtonBar(
                negative = DialogButtonBarAction(
                    text = cancelButtonText,
                    onClick = { setExpanded(false) },
                ),
                positive = null,
            )
        }
    }
}

/**
 * 选择型 Preference 的右侧内容。
 */
@Composable
internal fun RowScope.PreferenceValueEndActions(
    valueText: String?,
    enabled: Boolean,
) {
    // The same enabled flag also goes to the arrow below, so the value text and the arrow dim
    // together.
    val valueColor = if (enabled) {
        COUITheme.colorScheme.labelSecondary
    } else {
        COUITheme.colorScheme.disabledNeutral
    }
    // A null, empty or whitespace-only value draws no text, leaving only the arrow.
    if (!valueText.isNullOrBlank()) {
        // weight with fill = false lets long text shrink and ellipsize after two lines instead of
        // pushing the arrow out. Short text takes only the width it needs.
        Text(
            text = valueText,
            modifier = Modifier
                .padding(end = 4.dp)
                .weight(weight = 1f, fill = false),
            style = COUITheme.textStyles.bodyS,
            color = valueColor,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
    // Drawn in every case, whether or not there is value text.
    JumpArrowEndAction(enabled = enabled)
}

/**
 * Dialog 中的可滚动选择列表，底部留出列表底部间距与自定义内容底部间距之差（不小于 0）。
 */
@Composable
internal fun PreferenceChoiceList(
    content: @Composable ColumnScope.() -> Unit,
) {
    // The bottom padding is the list default minus the padding the dialog already adds to custom
    // content, clamped at zero. If they were 24dp and 16dp, the result would be 8dp; 8dp and 16dp
    // would give 0. The padding sits before verticalScroll, so it stays fixed outside the
    // scrolling area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                bottom = (ListDialogDefaults.choiceListPaddingBottom - DialogDefaults.customContentPaddingBottom)
                    .coerceAtLeast(0.dp),
            )
            .verticalScroll(rememberScrollState()),
        content = content,
    )
}

/**
 * 选择列表项。
 *
 * checked 为 null 时按单选项处理，否则按复选项处理。
 */
@Composable
internal fun SelectPanelItem(
    text: String,
    summary: String?,
    selected: Boolean,
    checked: Boolean?,
    showDivider: Boolean,
    colors: ListPreferenceColors,
    enabled: Boolean,
    onClick: () -> Unit,
    icon: @Composable (() -> Unit)? = null,
    endContent: @Composable () -> Unit,
) {
    // Read through updated state so the modifier's lambda always calls the newest onClick.
    val currentOnClick by rememberUpdatedState(onClick)
    val horizontalPadding = ListPreferenceDefaults.panelInsideMargin.width

    Column(modifier = Modifier.fillMaxWidth()) {
        // The toggleable branch ignores the new value and just calls onClick, so the caller must
        // flip checked itself.
        val interactionModifier = if (checked == null) {
            Modifier.selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = { currentOnClick() },
            )
        } else {
            Modifier.toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = { currentOnClick() },
            )
        }
        // The interaction modifier comes before the horizontal padding, so the click area spans
        // the full width. heightIn keeps short single-line rows at the minimum height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = ListPreferenceDefaults.panelItemMinHeight)
                .then(interactionModifier)
                .padding(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.invoke()
            // weight(1f) gives the text column the remaining width and pushes endContent to the
            // end. The end padding keeps a gap before the indicator.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = ListPreferenceDefaults.panelItemIndicatorSpacing)
                    .padding(vertical = ListPreferenceDefaults.panelItemVerticalPadding),
            ) {
                Text(
                    text = text,
                    color = colors.itemTextColor(enabled = enabled),
                    style = COUITheme.textStyles.headlineXS,
                )
                // Only null skips the summary; an empty string still adds a Text with its top
                // spacing.
                if (summary != null) {
                    Text(
                        text = summary,
                        modifier = Modifier.padding(top = ListPreferenceDefaults.panelItemSummarySpacing),
                        color = colors.itemSummaryColor(enabled = enabled),
                        style = COUITheme.textStyles.bodyM,
                    )
                }
            }
            Box(
                modifier = Modifier.padding(vertical = ListPreferenceDefaults.panelItemVerticalPadding),
                contentAlignment = Alignment.Center,
            ) {
                endContent()
            }
        }

        // The divider is inset by the same horizontal padding as the row content, so it lines up
        // with the text.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = horizontalPadding),
            )
        }
    }
}
