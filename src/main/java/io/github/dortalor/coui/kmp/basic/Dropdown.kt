/*
 * Renders dropdown menu entries in Compose, as single rows or as a horizontal strip of cells.
 * DropdownImpl sends each entry to a dialog-style row or a popup-style row. Both rows pick title,
 * summary, background and indicator colours from DropdownColors by enabled, alert and selected
 * state, and both take clicks through popupListItem. DropdownHorizontalItems caps how many cells
 * it shows, sizes them with a custom MeasurePolicy, and writes each cell's bounds into
 * PopupListItemHandle objects. When a host from LocalPopupListGestureHost exists, those handles
 * are registered with it and cells expose clicks only through semantics; without a host, each cell
 * is clickable itself.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import io.github.dortalor.coui.kmp.theme.COUITheme
import androidx.compose.foundation.layout.defaultMinSize
import io.github.dortalor.coui.kmp.icon.basic.check
import androidx.compose.foundation.layout.height
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import io.github.dortalor.coui.kmp.squircle.drawSquircleRect
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import kotlin.math.min
import androidx.compose.runtime.State

/**
 * Used by DropdownHorizontalItems when any item has non-blank text; items past this count are
 * dropped by take and never composed.
 */
private const val HORIZONTAL_MAX_WITH_TEXT = 3

/**
 * Used when every label is blank. targetColumns is later held in 3..5, so even one or two icons
 * are sized as if the row had three columns.
 */
private const val HORIZONTAL_MAX_ICON_ONLY = 5

private const val HORIZONTAL_LABEL_MAX_LINES = 2

/**
 * Shared and allocated once. heightIn and widthIn come before padding, so the minimum size covers
 * the padding too, and the padding sits inside it.
 */
private val DialogRowModifier = Modifier
    .heightIn(min = DropdownDefaults.minHeight)
    .widthIn(min = DropdownDefaults.minWidth)
    .fillMaxWidth()
    .padding(horizontal = DropdownDefaults.dialogHorizontalPadding, vertical = DropdownDefaults.middleVerticalPadding)

/**
 * Has no fillMaxWidth, unlike the dialog row. It is applied after popupListItem, so its padding
 * lies inside the area drawn by drawBehind and covered by that modifier.
 */
private val PopupRowModifier = Modifier
    .heightIn(min = DropdownDefaults.popupItemMinHeight)
    .padding(horizontal = DropdownDefaults.insideHorizontalPadding, vertical = DropdownDefaults.middleVerticalPadding)

/**
 * Caps the width of both the title and the summary in popup rows; overflow ellipsizes within this
 * width.
 */
private val TitleWidthModifier = Modifier
    .widthIn(max = DropdownDefaults.maxItemTextWidth)

/**
 * Padding comes before size, so the slot is iconMinSize wide plus iconEndPadding. A reserved-slot
 * Spacer uses the same modifier, so titles line up with rows that do have icons.
 */
private val IconCellModifier = Modifier
    .padding(end = DropdownDefaults.iconEndPadding)
    .size(DropdownDefaults.iconMinSize)

/**
 * sizeIn is outside the padding, so the 24dp minimum includes the end padding; the icon composable
 * sizes itself within what remains.
 */
private val DialogIconCellModifier = Modifier
    .sizeIn(minWidth = 24.dp, minHeight = 24.dp)
    .padding(end = DropdownDefaults.iconEndPadding)

private val StateIconModifier = Modifier.size(DropdownDefaults.checkIconSize)

/**
 * Start padding separates the dialog check mark from the text group when the row has no hint.
 */
private val CheckIconBaseModifier = Modifier
    .padding(start = DropdownDefaults.checkIconStartPadding)
    .size(DropdownDefaults.checkIconSize)

/**
 * Used instead of CheckIconBaseModifier when a hint sits before the check, so the gap after the
 * hint is hintEndPadding.
 */
private val HintedCheckIconModifier = Modifier
    .padding(start = DropdownDefaults.hintEndPadding)
    .size(DropdownDefaults.checkIconSize)

/**
 * The gap between the title column and any trailing hint or state icon, emitted once by both row
 * kinds.
 */
private val TitleEndGapModifier = Modifier.width(DropdownDefaults.checkIconStartPadding)

private val HintEndGapModifier = Modifier.width(DropdownDefaults.hintEndPadding)

/**
 * Only a maximum is set, so a short hint takes its natural width and a long one is clipped to
 * hintMaxWidth.
 */
private val HintCellModifier = Modifier.widthIn(max = DropdownDefaults.hintMaxWidth)

/**
 * In dialog mode the index and callback are passed straight to DialogDropdownRow. hasSubmenu,
 * submenuExpanded and reserveIconSlot matter only in popup mode, and rows built here are never
 * submenu headers.
 */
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
        // The arguments are positional; the literal false fills submenuHeader.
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
 * A RowScope extension, so it can only be called inside a Row. It centres itself vertically and
 * gets a tint filter per colour.
 */
@Composable
fun RowScope.DropdownArrowEndAction(actionColor: Color, modifier: Modifier = Modifier) {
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

/**
 * Builds one popup menu row: an optional icon or reserved slot, a weighted title/summary column,
 * then an optional hint and a trailing state icon. Colours come from DropdownColors by state.
 * Clicks, long clicks and the held/pressHandoff flags go through popupListItem. The row reports to
 * popupListItem whether its title fits on one line.
 */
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
    // Order is priority: a disabled row is grey even if it is alert or selected, and an enabled
    // alert row keeps the alert colour when selected.
    val titleColor = when {
        !enabled -> dropdownColors.disabledContentColor
        item.alert -> dropdownColors.alertContentColor
        isSelected -> dropdownColors.selectedContentColor
        else -> dropdownColors.contentColor
    }
    // The summary colour depends only on selection; disabled and alert states do not change it.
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
    // The colour is kept in a State and read inside drawBehind, so the value is taken at draw
    // time.
    val backgroundColorState = rememberUpdatedState(backgroundColor)
    // A disabled row shows no hint at all, even when the item has one.
    val hint = item.hint.takeIf { enabled }
    val stateIcon = item.stateIcon
    // A trailing icon appears for submenu rows, rows with their own stateIcon, and selected rows.
    // A plain unselected row has none, and no title-end gap unless it has a hint.
    val showStateIcon = hasSubmenu || stateIcon != null || isSelected
    // Example: an enabled, non-alert submenu row gets selectedIndicatorColor while expanded or
    // shown as header, and submenuIndicatorColor while collapsed. An unselected row with a
    // stateIcon also gets submenuIndicatorColor.
    val stateColor = when {
        !enabled -> dropdownColors.disabledContentColor
        item.alert -> dropdownColors.alertContentColor
        hasSubmenu && (submenuExpanded || submenuHeader) -> dropdownColors.selectedIndicatorColor
        hasSubmenu -> dropdownColors.submenuIndicatorColor
        isSelected -> dropdownColors.selectedIndicatorColor
        else -> dropdownColors.submenuIndicatorColor
    }
    // Starts as true and is updated by the title's onTextLayout. A wrapped title therefore causes
    // a recomposition in which popupListItem gets singleLine = false.
    var singleLine by remember { mutableStateOf(true) }
    // The lambda handed to popupListItem stays the same while still calling the newest onClick.
    val currentOnClick by rememberUpdatedState(onClick)
    // Order matters: the background is drawn under everything, popupListItem wraps the padded
    // content, and padding is innermost.
    Row(
        modifier = modifier
            .drawBehind { drawRect(backgroundColorState.value) }
            .popupListItem(
                selected = isSelected,
                enabled = enabled,
                role = if (hasSubmenu) Role.Button else Role.RadioButton,
                hasIcon = item.icon != null || reserveIconSlot,
                singleLine = singleLine && item.summary == null,
                hasSubmenu = hasSubmenu,
                held = held,
                pressHandoff = pressHandoff,
                onLongClick = onLongClick,
                onClick = { currentOnClick() },
            )
            .then(PopupRowModifier),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon invocation returns Unit, which is non-null, so the Elvis branch runs only when
        // item.icon is null. It then adds a same-sized Spacer if reserveIconSlot is set.
        item.icon?.invoke(IconCellModifier)
            ?: if (reserveIconSlot) Spacer(IconCellModifier) else Unit
        // weight(1f) gives the text column all remaining width, which pushes the hint and state
        // icon to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With a summary the title uses titleWithSummaryMaxLines instead of titleMaxLines.
            // Medium weight marks a submenu header.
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
            // A null summary adds no second line, and it is also what lets singleLine stay true.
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
            // One gap, placed before whichever of hint or state icon comes first.
            Spacer(TitleEndGapModifier)
        }
        hint?.let {
            // 不同字号/语言下 hint 文字宽度可能变化。固定外层最大宽度，再居中放入内容，
            // 可以限制长 hint 占用空间，同时让短 hint 垂直居中且不推动尾部状态动作。
            Box(
                modifier = HintCellModifier,
                contentAlignment = Alignment.Center,
            ) {
                // The hint is a composable slot drawn inside the capped, centred box.
                it()
            }
            // The extra gap only separates a hint from a following state icon.
            if (showStateIcon) Spacer(HintEndGapModifier)
        }
        if (showStateIcon) {
            // SrcIn keeps the icon's alpha and replaces its colour with stateColor. The filter is
            // rebuilt only when that colour changes.
            val colorFilter = remember(stateColor) { BlendModeColorFilter(stateColor, BlendMode.SrcIn) }
            // A submenu row always shows the expandable indicator, even if it has a stateIcon;
            // otherwise stateIcon wins over the default check.
            Image(
                imageVector = if (hasSubmenu) PopupMenuIcons.expandableIndicator else stateIcon ?: PopupMenuIcons.check,
                contentDescription = null,
                modifier = StateIconModifier,
                colorFilter = colorFilter,
            )
        }
    }
}

/**
 * Builds one dialog list row: the icon and text on the start side, an optional hint, and a check
 * mark at the end. A click reports this row's index through the latest onSelectedIndexChange.
 */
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
    // Read inside drawBehind, so the background colour is taken at draw time.
    val currentBackgroundColor = rememberUpdatedState(backgroundColor)
    // An unselected row still composes the check image, only in transparent colour, so every row
    // keeps the same trailing space.
    val checkColor = when {
        !isSelected -> Color.Transparent
        !enabled -> dropdownColors.disabledContentColor
        else -> dropdownColors.selectedIndicatorColor
    }
    // Same priority as in the popup row: disabled, then alert, then selected.
    val titleColor = when {
        !enabled -> dropdownColors.disabledContentColor
        item.alert -> dropdownColors.alertContentColor
        isSelected -> dropdownColors.selectedContentColor
        else -> dropdownColors.contentColor
    }
    val summaryColor = if (isSelected) dropdownColors.selectedSummaryColor else dropdownColors.summaryColor
    // Lets the click lambda below call the newest callback without being rebuilt when the caller
    // passes a new one.
    val currentOnSelectedIndexChange = rememberUpdatedState(onSelectedIndexChange)
    // As in the popup row, a disabled row drops its hint.
    val validHint = item.hint?.takeIf { enabled }

    // With a hint, the Spacer and the hint Box are direct children of this Row. SpaceBetween then
    // spreads leftover width across every gap between the four children, not only after the text
    // group.
    Row(
        modifier = Modifier
            .drawBehind {
                drawRect(currentBackgroundColor.value)
            }
            .popupListItem(
                selected = isSelected,
                enabled = enabled,
                role = Role.RadioButton,
                hasIcon = item.icon != null,
            ) {
                // Reports this row's own index, fixed when the row was composed.
                currentOnSelectedIndexChange.value(index)
            }
            .then(DialogRowModifier),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 通过 icon 插槽渲染图标；调用方传入的 Modifier 决定图标格子的尺寸
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A null icon emits nothing, so the text starts at the row's padding edge.
            item.icon?.invoke(DialogIconCellModifier)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Dialog titles are always Medium and use bodyXL, larger than the bodyL used in
                // popup rows.
                Text(
                    text = item.text,
                    color = titleColor,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (item.summary == null) DropdownDefaults.titleMaxLines else DropdownDefaults.titleWithSummaryMaxLines,
                    style = COUITheme.textStyles.bodyXL,
                )
                // The summary uses bodyM here, compared with bodyXS in popup rows.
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
    
        // Spacer and Box are emitted only when an enabled row has a hint.
        validHint?.let {
            Spacer(TitleEndGapModifier)
            Box(
                modifier = HintCellModifier,
                contentAlignment = Alignment.Center,
            ) {
                it()
            }
        }
        // Rebuilt only when the colour changes, for example on a selection toggle.
        val checkIconColorFilter = remember(checkColor) {
            BlendModeColorFilter(color = checkColor, blendMode = BlendMode.SrcIn)
        }
        // The start padding depends on whether a hint precedes the check.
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
 * Keyed on all eleven colours, the same inputs return the same DropdownColors instance across
 * recompositions.
 */
@Composable
fun rememberDropdownColors(
    containerColor: Color = COUITheme.colorScheme.backgroundTop,
    contentColor: Color = COUITheme.colorScheme.labelPrimary,
    summaryColor: Color = COUITheme.colorScheme.labelTertiary,
    selectedContainerColor: Color = COUITheme.colorScheme.secondary,
    selectedContentColor: Color = COUITheme.colorScheme.labelPrimary,
    selectedSummaryColor: Color = COUITheme.colorScheme.labelTertiary,
    selectedIndicatorColor: Color = COUITheme.colorScheme.primary,
    alertContentColor: Color = COUITheme.colorScheme.error,
    disabledContentColor: Color = COUITheme.colorScheme.disabledNeutral,
    headerColor: Color,
    submenuIndicatorColor: Color,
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
    headerColor,
    submenuIndicatorColor,
) {
    // headerColor and submenuIndicatorColor have no defaults, so every caller must supply them.
    // The other nine fall back to COUITheme colour-scheme entries read at the call site.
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
        headerColor = headerColor,
        submenuIndicatorColor = submenuIndicatorColor,
    )
}

private val CheckboxColumnWidth = 40.dp
private val CheckboxEndGap = 8.dp
private val ColorCheckIconSize = 12.dp
private val PlainCheckIconSize = 20.dp

/**
 * 下拉分组标题
 *
 * @param text 标题内容。
 * @param modifier 修饰符。
 * @param color 文字颜色。
 */
@Composable
fun DropdownHeaderItem(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = DropdownDefaults.dropdownColors().headerColor
) {
    // Fills the width; the top padding differs from the bottom padding, which reuses
    // middleVerticalPadding.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = DropdownDefaults.insideHorizontalPadding,
                top = DropdownDefaults.popupHeaderTopPadding,
                end = DropdownDefaults.insideHorizontalPadding,
                bottom = DropdownDefaults.middleVerticalPadding
            ),
        contentAlignment = Alignment.CenterStart
    ) {
        // The default colour comes from a fresh DropdownDefaults.dropdownColors() call whenever
        // the caller omits color.
        Text(
            text = text,
            color = color,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = DropdownDefaults.headerMaxLines,
            style = COUITheme.textStyles.bodyXS
        )
    }
}

/**
 * 下拉分组分隔线
 *
 * @param modifier 修饰符。
 * @param color 分隔线颜色。
 */
@Composable
fun DropdownGroupDivider(
    modifier: Modifier = Modifier,
    color: Color = DropdownDefaults.popupGroupDividerColor
) {
    // The box height is popupGroupDividerThickness, and the visible line is a separate, usually
    // thinner rectangle drawn inside it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(DropdownDefaults.popupGroupDividerThickness)
            .drawBehind {
                // Thin line centered vertically, inset horizontally by the margin on both sides
                val inset = DropdownDefaults.popupGroupDividerMargin.toPx()
                val line = DropdownDefaults.popupGroupDividerLineThickness.toPx()
                // Example: a box 8px high with a 2px line puts the line's top at 3px. A 300px
                // width with a 16px inset gives a 268px line. coerceAtLeast keeps the width at
                // zero when the box is narrower than both insets.
                drawRect(
                    color = color,
                    topLeft = Offset(inset, (size.height - line) / 2f),
                    size = Size((size.width - 2f * inset).coerceAtLeast(0f), line)
                )
            }
    )
}

/**
 * Horizontal dropdown item row: picks how many items to show, sizes and places their cells in a
 * custom layout, and wires their click and two-line state.
 */
@Composable
fun DropdownHorizontalItems(
    items: List<DropdownItem>,
    onItemClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors()
) {
    // Rows with any text label show at most 3 items, icon-only rows up to 5.
    val hasText = items.any { it.text.isNotBlank() }
    // Any single non-blank label switches the whole row to text mode.
    val visibleLimit = if (hasText) HORIZONTAL_MAX_WITH_TEXT else HORIZONTAL_MAX_ICON_ONLY
    val visibleItems = items.take(visibleLimit)
    // With no items nothing is composed, and the handle registration below never runs.
    if (visibleItems.isEmpty()) return

    // Text rows always plan three columns, so one or two items keep a third of the width. For
    // icon-only rows, two icons give 3 columns, four give 4, and five give 5.
    val targetColumns = if (hasText) 3 else visibleItems.size.coerceIn(3, 5)
    val rowEdgeMargin = if (hasText) {
        DropdownDefaults.horizontalTextEdgeMargin
    } else {
        DropdownDefaults.horizontalIconEdgeMargin
    }
    val rowSpacing = if (hasText) {
        DropdownDefaults.horizontalTextSpacing
    } else {
        DropdownDefaults.horizontalIconSpacing
    }
    val currentOnItemClick = rememberUpdatedState(onItemClick)

    // May be null; then each cell handles its own clicks and press mask.
    val gestureHost = LocalPopupListGestureHost.current
    // New handles are made only when the visible count changes. Their fields are overwritten on
    // every composition below.
    val maskItemHandles = remember(visibleItems.size) { List(visibleItems.size) { PopupListItemHandle() } }
    // The handles are updated during composition, so the gesture host sees the current enabled
    // state and click for each index.
    visibleItems.forEachIndexed { index, _ ->
        maskItemHandles[index].horizontal = true
        maskItemHandles[index].enabled = enabled && visibleItems[index].enabled
        // Keyed on the State object, which stays the same, and on the index. The lambda is
        // therefore stable per index while calling the newest onItemClick.
        val onClick = remember(currentOnItemClick, index) { { currentOnItemClick.value(index) } }
        maskItemHandles[index].onClick = onClick
    }
    if (gestureHost != null) {
        // Registers every handle when the row enters composition. On dispose, or when the host or
        // handle list changes, the row is cleared first and then each handle is unregistered.
        DisposableEffect(gestureHost, maskItemHandles) {
            maskItemHandles.forEach { gestureHost.register(it) }
            onDispose {
                gestureHost.clearHorizontalRow(maskItemHandles)
                maskItemHandles.forEach { gestureHost.unregister(it) }
            }
        }
    }
    // Parent data that gives the current handle list to the host-side code. It is attached only
    // when a gesture host exists.
    val rowParentData = remember(maskItemHandles) {
        PopupHorizontalRowParentData { maskItemHandles }
    }

    // A List compares by content, so forceTwoLines resets to false only when the label texts
    // change.
    val labels = visibleItems.map { it.text }
    // Set to true once any label wraps, after which every cell reserves two lines so all labels
    // share one height. Nothing but a label change sets it back.
    var forceTwoLines by remember(labels) { mutableStateOf(false) }

    Layout(
        modifier = modifier
            .fillMaxWidth()
            .then(if (gestureHost != null) rowParentData else Modifier),
        content = {
            visibleItems.forEachIndexed { index, item ->
                DropdownHorizontalCell(
                    item = item,
                    hasText = hasText,
                    enabled = enabled && item.enabled,
                    dropdownColors = dropdownColors,
                    sharedMask = gestureHost != null,
                    forceTwoLines = forceTwoLines,
                    onLabelWrapped = { forceTwoLines = true },
                    onClick = { currentOnItemClick.value(index) }
                )
            }
        },
        measurePolicy = remember(rowEdgeMargin, rowSpacing, hasText, targetColumns, maskItemHandles) {
            // The policy is rebuilt only when the geometry inputs or the handle list change. The
            // handle list is a key so the bounds are written to the current handles.
            MeasurePolicy { measurables, constraints ->
                val edgeMarginPx = rowEdgeMargin.roundToPx()
                val minSpacingPx = DropdownDefaults.horizontalMinSpacing.roundToPx()
                val preferredSpacingPx = rowSpacing.roundToPx()
                // Text cells have a minimum width; icon-only cells use the icon cell size as their
                // minimum.
                val cellMinWidthPx = if (hasText) {
                    DropdownDefaults.horizontalTextMinWidth.roundToPx()
                } else {
                    DropdownDefaults.horizontalIconCellSize.roundToPx()
                }
                // Used only when the width is unbounded. Example: a 16px edge, 72px cells and 12px
                // spacing over 3 columns give 32 + 216 + 24 = 272px.
                val naturalWidth = edgeMarginPx * 2 + targetColumns * cellMinWidthPx + (targetColumns - 1) * preferredSpacingPx
                val rowWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else naturalWidth
                // Example: rowWidth 300 gives (300 - 32 - 216) / 2 = 26, clamped down to the
                // preferred 12. A narrow row clamps up to minSpacingPx instead, and the cells
                // shrink below their minimum.
                val spacingPx = if (targetColumns > 1) {
                    ((rowWidth - edgeMarginPx * 2 - targetColumns * cellMinWidthPx) / (targetColumns - 1))
                        .coerceIn(minSpacingPx, preferredSpacingPx)
                } else {
                    0
                }
                // Continuing the example, (300 - 32 - 24) / 3 = 81 by integer division. The 1px
                // remainder is left at the end edge, and coerceAtLeast stops negative widths on
                // very narrow rows.
                val cellWidthPx = ((rowWidth - edgeMarginPx * 2 - (targetColumns - 1) * spacingPx) / targetColumns)
                    .coerceAtLeast(0)
                // Every cell gets the same exact width and unbounded height. The parent's height
                // constraint is not passed on.
                val placeables = measurables.map { measurable ->
                    measurable.measure(Constraints.fixedWidth(cellWidthPx))
                }
                // The row is as tall as its tallest cell, or 0 if there are no cells.
                val maxHeight = placeables.maxOfOrNull { it.height } ?: 0
                // The width is raised to the parent's minimum if needed. The RTL mirroring below
                // uses this same width.
                val totalWidth = rowWidth.coerceAtLeast(constraints.minWidth)
                // These mirror the cell's own drawMask: text cells get the text radius, icon cells
                // the icon radius.
                val maskRadius = if (hasText) {
                    DropdownDefaults.horizontalTextMaskRadius.toPx()
                } else {
                    DropdownDefaults.horizontalIconMaskRadius.toPx()
                }
                // 0f for text rows, and the icon cell size for icon rows, matching the cell's own
                // mask, which covers the full height in text rows and at most the icon cell size
                // in icon rows.
                val maskHeightCap = if (hasText) {
                    0f
                } else {
                    DropdownDefaults.horizontalIconCellSize.toPx()
                }

                // Record each cell's bounds (mirrored in RTL) on its handle for the gesture host.
                placeables.forEachIndexed { index, placeable ->
                    val naturalLeft = edgeMarginPx + index * (cellWidthPx + spacingPx)
                    // placeRelative mirrors placement the same way, so the handle bounds match
                    // where the cell is drawn. Example: width 300, edge 16, cell 81 puts index 0
                    // at left = 300 - 16 - 81 = 203 in RTL.
                    val left = if (layoutDirection == LayoutDirection.Rtl) {
                        totalWidth - naturalLeft - cellWidthPx
                    } else {
                        naturalLeft
                    }
                    // getOrNull skips a cell if there are more measurables than handles.
                    maskItemHandles.getOrNull(index)?.let { handle ->
                        handle.left = left.toFloat()
                        handle.right = (left + cellWidthPx).toFloat()
                        // Cells are placed at y = 0, so the vertical bounds run from 0 to the
                        // cell's own height, not the row's height.
                        handle.localTop = 0f
                        handle.localBottom = placeable.height.toFloat()
                        handle.maskRadius = maskRadius
                        handle.maskHeightCap = maskHeightCap
                    }
                }

                layout(totalWidth, maxHeight) {
                    // Uses the same x formula as the handle bounds, in unmirrored form, and lets
                    // placeRelative apply RTL.
                    placeables.forEachIndexed { index, placeable ->
                        placeable.placeRelative(
                            x = edgeMarginPx + index * (cellWidthPx + spacingPx),
                            y = 0
                        )
                    }
                }
            }
        }
    )
}

/**
 * Draws one horizontal cell: an optional icon and, in text mode, a centred label of up to two
 * lines. A local press progress drives a hover-coloured squircle mask behind the content. Without
 * a shared mask the cell is clickable itself; with one it only exposes a button click through
 * semantics.
 */
@Composable
private fun DropdownHorizontalCell(
    item: DropdownItem,
    hasText: Boolean,
    enabled: Boolean,
    dropdownColors: DropdownColors,
    sharedMask: Boolean,
    forceTwoLines: Boolean,
    onLabelWrapped: () -> Unit,
    onClick: () -> Unit,
) {
    // This source is passed only to clickable. In shared-mask mode it never sees a press, and the
    // local mask stays invisible.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Press progress from 0 to 1. It is used as the mask alpha, so 0 means nothing is drawn.
    val press = remember { Animatable(0f) }
    // Each change of pressed restarts the effect and cancels the animation already running.
    LaunchedEffect(pressed) {
        if (pressed) {
            // A damping ratio of 1 gives a critically damped spring, so progress does not
            // overshoot past 1.
            press.animateTo(1f, spring(dampingRatio = 1f, stiffness = 438.65f))
        } else {
            // A short press is first carried up to 0.7 before fading out.
            val previous = press.value
            // Example: a release at 0.3 first animates up to 0.7 and then down to 0. A release at
            // 0.9 goes straight down. A release below 0.001 skips the carry.
            if (previous in 0.001f..0.7f) {
                press.animateTo(0.7f, spring(dampingRatio = 1f, stiffness = 438.65f))
            }
            press.animateTo(0f, spring(dampingRatio = 1f, stiffness = 438.65f))
        }
    }

    val maskColor = COUITheme.colorScheme.hover
    val squircleEnabled = isSquircleEnabled()
    val contentColor = if (enabled) {
        dropdownColors.contentColor
    } else {
        dropdownColors.disabledContentColor
    }
    // Reads press.value inside the draw lambda, so animation frames only redraw the mask. The
    // lambda is rebuilt only when a key changes.
    val drawMask = remember(press, hasText, maskColor, squircleEnabled) {
        { drawScope: DrawScope ->
            val progress = press.value
            if (progress > 0f) {
                val radiusPx = with(drawScope) {
                    (if (hasText) DropdownDefaults.horizontalTextMaskRadius else DropdownDefaults.horizontalIconMaskRadius).toPx()
                }
                // Text cells mask their full height. Icon cells cap the mask at the icon cell size
                // from the top, so a taller cell is not fully covered.
                val maskHeight = if (hasText) {
                    drawScope.size.height
                } else {
                    min(drawScope.size.height, with(drawScope) { DropdownDefaults.horizontalIconCellSize.toPx() })
                }
                // Progress is passed as alpha, so the mask fades in and out with the press
                // animation.
                drawScope.drawSquircleRect(
                    color = maskColor,
                    cornerRadius = radiusPx,
                    size = Size(drawScope.size.width, maskHeight),
                    weight = 3f,
                    alpha = progress,
                    squircleEnabled = squircleEnabled,
                )
            }
        }
    }
    // When a host owns gestures, the cell attaches no clickable. The click is exposed only as a
    // semantics action, while the bounds on the handles describe the cell to the host.
    val interactionModifier = if (sharedMask) {
        val sharedClick = onClick
        // Rebuilt only when enabled or the click changes. The action returns true to report that
        // it was handled, and a disabled cell is marked disabled with no action.
        val sharedMaskSemantics = remember<SemanticsPropertyReceiver.() -> Unit>(enabled, sharedClick) {
            {
                role = Role.Button
                if (enabled) {
                    onClick(label = null) {
                        sharedClick()
                        true
                    }
                } else {
                    disabled()
                }
            }
        }
        // mergeDescendants lets the icon and label be read as one button node.
        Modifier
            .semantics(mergeDescendants = true, properties = sharedMaskSemantics)
    } else {
        // indication is null because the visual press feedback comes from drawMask, fed by the
        // same interactionSource.
        Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
    }

    // The mask is drawn before padding is applied, so it covers the padding area too.
    Column(
        modifier = Modifier
            .heightIn(
                min = if (hasText) {
                    DropdownDefaults.horizontalTextMinHeight
                } else {
                    DropdownDefaults.horizontalIconCellSize
                },
            )
            .drawBehind(drawMask)
            .then(interactionModifier)
            .padding(if (hasText) DropdownDefaults.horizontalTextPadding else 0.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Text cells use the smaller list icon size; icon-only cells use the larger horizontal
        // icon size.
        item.icon?.let { icon ->
            icon(
                Modifier.size(if (hasText) DropdownDefaults.iconMinSize else DropdownDefaults.horizontalIconSize),
            )
        }

        if (hasText) {
            // Only reports a wrap and never clears it; forceTwoLines is reset only in
            // DropdownHorizontalItems.
            val onTextLayout = remember(onLabelWrapped) {
                { result: TextLayoutResult ->
                    if (result.lineCount > 1) {
                        onLabelWrapped()
                    }
                }
            }
            // When any label in the row has wrapped, minLines 2 makes single-line labels match the
            // height of the wrapped ones.
            Text(
                text = item.text,
                color = contentColor,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                minLines = if (forceTwoLines) 2 else 1,
                onTextLayout = onTextLayout,
                style = COUITheme.textStyles.bodyXS,
                modifier = Modifier.padding(top = DropdownDefaults.horizontalIconTitleGap),
            )
        }
    }
}

// Reads the pressed state of a horizontal dropdown cell.
private fun isDropdownHorizontalCellPressed(pressedState: State<Boolean>): Boolean {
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

/**
 * Forwards by position; modifier and color have no defaults here, so callers must pass both.
 */
@Composable
internal fun DropdownGroupDividerRestart(modifier: Modifier, color: Color) = DropdownGroupDivider(modifier, color)

/**
 * Forwards by position in DropdownHeaderItem's order of text, modifier, color; none of them has a
 * default here.
 */
@Composable
internal fun DropdownHeaderItemRestart(text: String, modifier: Modifier, color: Color) = DropdownHeaderItem(text, modifier, color)

/**
 * hasText/enabled and sharedMask/forceTwoLines are same-typed neighbours; keep the call order aligned
 * with DropdownHorizontalCell.
 */
@Composable
internal fun DropdownHorizontalCellRestart(
    item: DropdownItem,
    hasText: Boolean,
    enabled: Boolean,
    dropdownColors: DropdownColors,
    sharedMask: Boolean,
    forceTwoLines: Boolean,
    onLabelWrapped: () -> Unit,
    onClick: () -> Unit
) = DropdownHorizontalCell(item, hasText, enabled, dropdownColors, sharedMask, forceTwoLines, onLabelWrapped, onClick)

/**
 * Forwards all five parameters by position in DropdownHorizontalItems' order, with no defaults.
 */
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
 * of Booleans (dialogMode, hasSubmenu, submenuExpanded, reserveIconSlot) would still compile if
 * swapped, so check them by name when that signature changes.
 */
@Composable
internal fun DropdownImplRestart(
    item: DropdownItem,
    optionSize: Int,
    isSelected: Boolean,
    index: Int,
    dropdownColors: DropdownColors,
    enabled: Boolean,
    dialogMode: Boolean,
    hasSubmenu: Boolean,
    submenuExpanded: Boolean,
    reserveIconSlot: Boolean,
    onSelectedIndexChange: (Int) -> Unit
) = DropdownImpl(
    item,
    optionSize,
    isSelected,
    index,
    dropdownColors,
    enabled,
    dialogMode,
    hasSubmenu,
    submenuExpanded,
    reserveIconSlot,
    onSelectedIndexChange
)

/**
 * Forwarded by position, so the order must match PopupDropdownRow's parameters. The Booleans
 * (hasSubmenu, submenuExpanded, submenuHeader and held, pressHandoff, reserveIconSlot) would still
 * compile if swapped, so check them by name when that signature changes.
 */
@Composable
internal fun PopupDropdownRowRestart(
    item: DropdownItem,
    isSelected: Boolean,
    dropdownColors: DropdownColors,
    enabled: Boolean,
    hasSubmenu: Boolean,
    submenuExpanded: Boolean,
    submenuHeader: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    held: Boolean,
    pressHandoff: Boolean,
    reserveIconSlot: Boolean,
    onLongClick: (() -> Unit)?
) = PopupDropdownRow(
    item,
    isSelected,
    dropdownColors,
    enabled,
    hasSubmenu,
    submenuExpanded,
    submenuHeader,
    onClick,
    modifier,
    held,
    pressHandoff,
    reserveIconSlot,
    onLongClick
)
