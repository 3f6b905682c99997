/*
 * Builds the bodies of two kinds of list dialogs on top of DialogContentLayout: a plain list of
 * stacked full-width buttons, and a single- or multiple-choice list whose rows show a radio button
 * or a checkbox. Both put their rows in a vertically scrolling Column with fading edges, passed as
 * customContent, and put the optional negative, positive and neutral actions in a DialogButtonBar
 * passed as content. Item clicks are reported only as an index through onItemClick, and the
 * checked state stays with the caller, which this file reads through checked(index).
 * toggleMultiChoice is a standalone helper that applies an optional limit on how many items may be
 * checked to a caller-held list of Boolean states.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.basic.ButtonColors
import io.github.dortalor.coui.kmp.basic.ButtonDefaults
import io.github.dortalor.coui.kmp.basic.Checkbox
import io.github.dortalor.coui.kmp.basic.CouiButton
import io.github.dortalor.coui.kmp.basic.HorizontalDivider
import io.github.dortalor.coui.kmp.basic.RadioButton
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.effect.ContentButtonMaterialType
import io.github.dortalor.coui.kmp.theme.COUITheme

// Press feedback timings for choice rows.
private const val CHOICE_ROW_MIN_PRESSED_MILLIS = 64L
private const val CHOICE_ROW_PRESS_FADE_IN_MILLIS = 180
private const val CHOICE_ROW_PRESS_FADE_OUT_MILLIS = 360

/** Content layout for a list-style dialog body. */
@Composable
fun ListDialogContentLayout(
    show: Boolean,
    items: List<ListDialogItem>,
    onItemClick: (Int) -> Unit,
    popupHost: @Composable (show: Boolean, content: @Composable () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    titleColor: Color = Color.Unspecified,
    summary: String? = null,
    summaryColor: Color = Color.Unspecified,
    negative: DialogButtonBarAction? = null,
    positive: DialogButtonBarAction? = null,
    neutral: DialogButtonBarAction? = null,
    colors: ListDialogColors = ListDialogDefaults.listDialogColors(),
    backgroundColor: Color = Color.Unspecified,
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    topInset: Dp? = null,
    materialStroke: Boolean = false
) {
    // Holding onItemClick in a State lets each remembered per-item lambda read .value at click
    // time. If the caller passes a new callback, the newest one is still invoked, and the item
    // lambdas are not rebuilt.
    val currentOnItemClick = rememberUpdatedState(onItemClick)
    // These two flags decide the outer padding of the first and last items, so the list spacing
    // matches whether a title or summary sits above it and whether a button bar sits below it.
    val hasTopContent = title != null || summary != null
    val hasBottomButtons = negative != null || positive != null || neutral != null
    DialogContentLayout(
        show = show,
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        backgroundColor = backgroundColor,
        outsideMargin = DialogDefaults.outsideMargin,
        insideMargin = DialogDefaults.insideMargin,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        popupHost = popupHost,
        topInset = topInset,
        materialStroke = materialStroke,
        customContent = {
            val isMaterial = LocalDialogMaterial.current
            val scrollState = rememberScrollState()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = ListDialogDefaults.listPanelMarginTop)
                    .dialogFadingEdges(
                        scrollState = scrollState,
                        fadeLength = ListDialogDefaults.scrollFadeLength
                    )
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The lambda is keyed on the State object, which stays the same across
                // recompositions, and on the index, so a slot gets a new lambda only when its
                // index changes.
                items.forEachIndexed { index, item ->
                    val itemClick = remember(currentOnItemClick, index) {
                        { currentOnItemClick.value(index) }
                    }
                    ListDialogButtonItem(
                        item = item,
                        isMaterial = isMaterial,
                        colors = colors,
                        onClick = itemClick,
                        modifier = Modifier.padding(
                            top = if (index == 0 && !hasTopContent) {
                                // With no title and no summary, the first item gets the bottom
                                // cell padding above it in place of the usual top padding. For
                                // example, with three items, no title and a positive action, item
                                // 0 has cellPaddingBottom on top, and item 2 still ends with
                                // cellPaddingTop because buttons follow.
                                DialogButtonBarDefaults.cellPaddingBottom
                            } else {
                                DialogButtonBarDefaults.cellPaddingTop
                            },
                            bottom = if (index == items.lastIndex && !hasBottomButtons) {
                                // With no action buttons, the last item closes the list with the
                                // bottom cell padding. With a single item and neither title nor
                                // buttons, that item gets cellPaddingBottom on both sides.
                                DialogButtonBarDefaults.cellPaddingBottom
                            } else {
                                DialogButtonBarDefaults.cellPaddingTop
                            }
                        )
                    )
                }
            }
        },
        customContentPaddingBottom = 0.dp,
        summaryMaxHeight = ListDialogDefaults.summaryMaxHeight,
        content = {
            DialogButtonBar(
                negative = negative,
                positive = positive,
                neutral = neutral
            )
        }
    )
}

/**
 * Draws one entry of the plain list as a full-width CouiButton using button-bar styling, with an
 * optional centered summary line below it. The item's own text color overrides the themed one only
 * when it is specified.
 */
@Composable
private fun ListDialogButtonItem(
    item: ListDialogItem,
    isMaterial: Boolean,
    colors: ListDialogColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Material dialogs take their base colors from the material button palette, and other dialogs
    // take them from the regular one. The same flag also picks the button's materialType further
    // down.
    val baseColors = if (isMaterial) {
        DialogButtonBarDefaults.materialButtonColors()
    } else {
        DialogButtonBarDefaults.buttonColors()
    }
    // Color.Unspecified on the item means no override, so the label falls back to the base text
    // color.
    val itemTextColor = if (item.textColor == Color.Unspecified) {
        baseColors.textColor
    } else {
        item.textColor
    }
    // Only the enabled content color is taken from the item. When the item is disabled, the label
    // uses the base disabledTextColor whatever item.textColor is.
    val itemColors = remember(baseColors, itemTextColor) {
        ButtonColors(
            color = baseColors.color,
            disabledColor = baseColors.disabledColor,
            contentColor = itemTextColor,
            disabledContentColor = baseColors.disabledTextColor
        )
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // No interaction source or indication is passed. Press visuals come from pressScaleEnabled.
        CouiButton(
            onClick = onClick,
            colors = itemColors,
            enabled = item.enabled,
            cornerRadius = ButtonDefaults.cornerRadius,
            insideMargin = DialogDefaults.buttonBarInsideMargin,
            materialType =
                if (isMaterial) ContentButtonMaterialType.DrawableSecondary else null,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DialogButtonBarDefaults.cellPaddingEdge),
            minHeight = DialogButtonBarDefaults.stackedButtonMinHeight,
            pressScaleEnabled = true,
            minWidth = 0.dp,
            interactionSource = null,
            indication = null
        ) {
            // Long labels are cut at labelMaxLines with an ellipsis, so a row never grows past
            // that many lines of button text.
            Text(
                text = item.text,
                maxLines = DialogButtonBarDefaults.labelMaxLines,
                overflow = TextOverflow.Ellipsis,
                style = COUITheme.textStyles.buttonL
            )
        }
        // The summary sits outside the button, so it is not part of the pressable area. Its color
        // still follows item.enabled through colors.summaryColor.
        item.summary?.let {
            Text(
                text = it,
                modifier = Modifier.fillMaxWidth(),
                color = colors.summaryColor(item.enabled),
                fontSize = ListDialogDefaults.itemSummaryFontSize,
                lineHeight = ListDialogDefaults.itemSummaryLineHeight,
                textAlign = TextAlign.Center
            )
        }
    }
}

/** Content layout for single-choice and multiple-choice dialogs. */
@Composable
fun ChoiceDialogContentLayout(
    show: Boolean,
    items: List<ListDialogItem>,
    checked: (Int) -> Boolean,
    multiChoice: Boolean,
    onItemClick: (Int) -> Unit,
    popupHost: @Composable (show: Boolean, content: @Composable () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    titleColor: Color = Color.Unspecified,
    summary: String? = null,
    summaryColor: Color = Color.Unspecified,
    negative: DialogButtonBarAction? = null,
    positive: DialogButtonBarAction? = null,
    neutral: DialogButtonBarAction? = null,
    colors: ListDialogColors = ListDialogDefaults.listDialogColors(),
    backgroundColor: Color = Color.Unspecified,
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    topInset: Dp? = null,
    materialStroke: Boolean = false
) {
    // Same stale-callback guard as in the plain list: the row lambdas built below read the latest
    // onItemClick through this State.
    val currentOnItemClick = rememberUpdatedState(onItemClick)
    DialogContentLayout(
        show = show,
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        backgroundColor = backgroundColor,
        outsideMargin = DialogDefaults.outsideMargin,
        insideMargin = DialogDefaults.insideMargin,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        popupHost = popupHost,
        topInset = topInset,
        materialStroke = materialStroke,
        customContent = {
            val scrollState = rememberScrollState()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .dialogFadingEdges(
                        scrollState = scrollState,
                        fadeLength = ListDialogDefaults.scrollFadeLength
                    )
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // checked(index) is read for every row each time this Column recomposes. The
                // divider is left off the last row, so no line is drawn between the list and the
                // padding or button bar below it.
                items.forEachIndexed { index, item ->
                    ChoiceDialogRow(
                        item = item,
                        checked = checked(index),
                        multiChoice = multiChoice,
                        showDivider = index != items.lastIndex,
                        colors = colors,
                        onClick = remember(currentOnItemClick, index) {
                            { currentOnItemClick.value(index) }
                        }
                    )
                }
            }
        },
        customContentPaddingBottom = ListDialogDefaults.choiceListPaddingBottom,
        summaryMaxHeight = ListDialogDefaults.summaryMaxHeight,
        content = {
            DialogButtonBar(
                negative = negative,
                positive = positive,
                neutral = neutral
            )
        }
    )
}

/**
 * Toggles the item at [index]. Checking a new item is refused, and [onMaxCheckedReached] is called,
 * when [maxCheckedCount] is positive and already reached.
 */
fun toggleMultiChoice(
    checked: List<Boolean>,
    index: Int,
    maxCheckedCount: Int,
    onCheckedChange: (index: Int, checked: Boolean) -> Unit,
    onMaxCheckedReached: (() -> Unit)?
) {
    // An index outside the list counts as unchecked, so such a call goes down the checking path
    // and is still subject to the limit.
    val current = checked.getOrElse(index) { false }
    // Unchecking is always allowed, even when the limit has been reached.
    if (current) {
        onCheckedChange(index, false)
    } else {
        // For example, with checked = [true, true, false], maxCheckedCount = 2 and index = 2, the
        // count is 2, which is at least 2, so only onMaxCheckedReached runs and nothing changes. A
        // maxCheckedCount of zero or less means there is no limit.
        val checkedCount = checked.count { it }
        if (maxCheckedCount > 0 && checkedCount >= maxCheckedCount) {
            onMaxCheckedReached?.invoke()
        } else {
            // The list itself is never changed here. The caller must apply the new value it
            // receives through onCheckedChange, or the row will keep showing the old state.
            onCheckedChange(index, true)
        }
    }
}

/**
 * Draws one choice row: an optional icon, a text column that fills the remaining width, and a
 * trailing checkbox or radio button, with an optional inset divider below. The whole row is a
 * single toggleable or selectable target that uses a custom press indication.
 */
@Composable
private fun ChoiceDialogRow(
    item: ListDialogItem,
    checked: Boolean,
    multiChoice: Boolean,
    showDivider: Boolean,
    colors: ListDialogColors,
    onClick: () -> Unit
) {
    // The toggleable and selectable lambdas are kept by their modifiers, so they call through this
    // State and always reach the latest onClick.
    val currentOnClick = rememberUpdatedState(onClick)
    // An unspecified pressed color in ListDialogColors falls back to the theme's pressBackground.
    val pressedBackgroundColor =
        if (colors.pressedBackgroundColor == Color.Unspecified) {
            COUITheme.colorScheme.pressBackground
        } else {
            colors.pressedBackgroundColor
        }
    // The indication is rebuilt only when the pressed color changes, which keeps the same instance
    // across recompositions.
    val indication = remember(pressedBackgroundColor) {
        ListDialogChoiceIndication(pressedBackgroundColor)
    }
    // Multiple choice is exposed as a checkbox toggle and single choice as a radio selection,
    // which sets the accessibility role. Both ignore the new value the modifier offers and just
    // report the click, so what is shown always comes from the caller through checked.
    val interactionModifier =
        if (multiChoice) {
            Modifier.toggleable(
                value = checked,
                interactionSource = null,
                indication = indication,
                enabled = item.enabled,
                role = Role.Checkbox,
                onValueChange = { currentOnClick.value() }
            )
        } else {
            Modifier.selectable(
                selected = checked,
                interactionSource = null,
                indication = indication,
                enabled = item.enabled,
                role = Role.RadioButton,
                onClick = { currentOnClick.value() }
            )
        }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The interaction modifier comes before the horizontal padding, so the press highlight and
        // touch area cover the full row width, padding included. heightIn sets a minimum height
        // for rows with little text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = ListDialogDefaults.choiceItemMinHeight)
                .then(interactionModifier)
                .padding(horizontal = ListDialogDefaults.choiceItemPaddingHorizontal),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative and has no content description. Its vertical padding helps
            // set the row height when the icon is taller than the text.
            item.icon?.let {
                Image(
                    imageVector = it,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = ListDialogDefaults.choiceItemIconMarginEnd)
                        .padding(vertical = ListDialogDefaults.choiceItemIconPaddingVertical)
                )
            }
            // weight(1f) gives the text all the width the icon and control leave over, which keeps
            // the checkbox or radio button at the end of the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = ListDialogDefaults.choiceItemTextMarginEnd)
                    .padding(vertical = ListDialogDefaults.choiceItemPaddingVertical),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title and summary colors both come from ListDialogColors and depend on
                // item.enabled, so a disabled row dims all of its text.
                Text(
                    text = item.text,
                    color = colors.textColor(item.enabled),
                    style = COUITheme.textStyles.headlineXS
                )
                item.summary?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(
                            top = ListDialogDefaults.choiceItemSummarySpacing
                        ),
                        color = colors.summaryColor(item.enabled),
                        style = COUITheme.textStyles.bodyM
                    )
                }
            }
            // Passing onClick = null makes the control display-only. Clicks are handled by the row
            // modifier, so the row and its control act as one target and cannot fire twice.
            if (multiChoice) {
                Checkbox(
                    state = ToggleableState(checked),
                    onClick = null,
                    modifier = Modifier.padding(vertical = ListDialogDefaults.choiceItemPaddingVertical),
                    enabled = item.enabled
                )
            } else {
                RadioButton(
                    selected = checked,
                    onClick = null,
                    modifier = Modifier.padding(vertical = ListDialogDefaults.choiceItemPaddingVertical),
                    enabled = item.enabled
                )
            }
        }
        // The divider uses the same horizontal inset as the row content, so it lines up with the
        // text and control rather than the dialog edges.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(
                    horizontal = ListDialogDefaults.choiceItemPaddingHorizontal
                ),
                color = colors.dividerColor
            )
        }
    }
}
