/*
 * Lays out a list-row component with optional start, center, end and bottom slots. The text
 * overload builds title and summary Text inside the center slot and records their layouts in a
 * shared BasicComponentTextLines; the slot overload passes caller content with no line tracking.
 * Both delegate to BasicComponentLayout. That function feeds press, hold-down and selection into
 * one interaction source, registers with an enclosing card list item when a position is given, and
 * fades out the end badge. A custom measure policy then places start, center and end, giving the
 * center text priority over wide end content.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.interfaces.HoldDownObserver
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUITouchSelectInteraction
import io.github.dortalor.coui.kmp.utils.couiTouchFeedback
import kotlin.math.roundToInt

/**
 * Line count above which the start action is top-aligned against the first two text lines instead
 * of being centered. For example, a two-line title plus a one-line summary gives three, which
 * exceeds 2.
 */
private const val REMAINING_TOTAL_LINE = 2

/**
 * OPPO COUI 基础组件
 *
 * ### 概述
 * 定义基础组件的标准样式，是 OPPO 各应用中基础组件的通用排版样式。
 *
 * 基础组件一般由6个部分组成
 * * 开始动作 StartAction
 * * 标题 title
 * * 描述 summary
 * * 结束动作 EndActions
 * * 底部动作 BottomAction
 * * 结束图标 EndIcon
 *
 * ### 最佳实践
 * * 基础组件应使用基础组件替换基础组件项目
 * * 当基础组件有点击事件时，请设置正确的角色、点击事件以便辅助服务使用
 * * 请使用左对齐设计
 *
 * @param title 标题文字
 * * `null` - 标题无内容
 * * [String] - 标题文本
 *
 * @param titleColor 标题颜色
 * * [BasicComponentDefaults.titleColor] - 标题颜色默认值
 *
 * @param summary 描述文字
 * * `null` - 描述无内容
 * * [String] - 描述文本
 *
 * @param summaryColor 描述颜色
 * * [BasicComponentDefaults.summaryColor] - 描述颜色默认值
 *
 * @param startAction 开始动作
 * @param endActions 结束动作
 * @param bottomAction 底部动作
 * @param insideMargin 内边距
 * @param cardListPosition 列表项位置
 * * [CardListPosition.None] - 大卡片
 * * [CardListPosition.Single] - 大卡片里只有1个基础组件
 * * [CardListPosition.Start] - 大卡片里第一个基础组件
 * * [CardListPosition.Middle] - 大卡片里中间的基础组件
 * * [CardListPosition.End] - 大卡片里最后一个基础组件
 *
 * @param onClick 点击事件
 * @param onClickLabel 点击事件标签，用于辅助服务
 * @param role 点击事件角色，用于辅助服务
 * @param holdDownState 是否按压
 * @param enabled 是否启用
 * @param selected 是否选中
 * @param startBadge 是否显示开始动作角标
 * @param endBadgeCount 结束角标数量
 * @param endIcon 结束图标
 * @param interactionSource 点击监听
 */
@Composable
fun BasicComponent(
    modifier: Modifier = Modifier,
    title: String? = null,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    bottomAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    onClick: (() -> Unit)? = null,
    onClickLabel: String? = null,
    role: Role? = null,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
    selected: Boolean = false,
    startBadge: Boolean = false,
    endBadgeCount: Int? = null,
    endIcon: (@Composable () -> Unit)? = null,
    interactionSource: MutableInteractionSource? = null,
) {
    // Remembered per call site so one holder survives recompositions. The Text layout callbacks
    // write into it and the measure policy reads it, which is why it is also a remember key for
    // that policy.
    val textLines = remember { BasicComponentTextLines() }
    BasicComponentLayout(
        startAction = startAction,
        endActions = endActions,
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = onClick,
        onClickLabel = onClickLabel,
        role = role,
        holdDownState = holdDownState,
        enabled = enabled,
        selected = selected,
        startBadge = startBadge,
        endBadgeCount = endBadgeCount,
        endIcon = endIcon,
        interactionSource = interactionSource,
        textLines = textLines,
        modifier = modifier,
    ) {
        if (title != null) {
            val textStyle = COUITheme.textStyles.headlineXS
            val resolvedTitleColor = titleColor.color(enabled)

            // onTitleLayout receives the title's layout result. The measure policy later reads it
            // through getLineCount and firstTwoLinesCenter.
            Text(
                text = title,
                color = resolvedTitleColor,
                style = textStyle,
                onTextLayout = textLines::onTitleLayout,
            )
        } else {
            // Clearing the entry when the title is absent keeps a layout from an earlier
            // composition that had a title from being read by the measure policy.
            textLines.title = null
        }
        if (summary != null) {
            val textStyle = COUITheme.textStyles.bodyS
            val resolvedSummaryColor = summaryColor.color(enabled)

            Text(
                text = summary,
                color = resolvedSummaryColor,
                style = textStyle,
                onTextLayout = textLines::onSummaryLayout,
            )
        } else {
            // Same reasoning as for the title: a removed summary must not keep contributing its
            // old layout.
            textLines.summary = null
        }
    }
}

/**
 * OPPO COUI 基础组件
 *
 * ### 概述
 * 定义基础组件的标准样式，是 OPPO 各应用中基础组件的通用排版样式。
 *
 * 基础组件一般由6个部分组成
 * * 开始动作 StartAction
 * * 标题 title
 * * 描述 summary
 * * 结束动作 EndActions
 * * 底部动作 BottomAction
 * * 结束图标 EndIcon
 *
 * ### 最佳实践
 * * 基础组件应使用基础组件替换基础组件项目
 * * 当基础组件有点击事件时，请设置正确的角色、点击事件以便辅助服务使用
 * * 请使用左对齐设计
 *
 * @param startAction 开始动作
 * @param endActions 结束动作
 * @param bottomAction 底部动作
 * @param insideMargin 内边距
 * @param cardListPosition 列表项位置
 * * [CardListPosition.None] - 大卡片
 * * [CardListPosition.Single] - 大卡片里只有1个基础组件
 * * [CardListPosition.Start] - 大卡片里第一个基础组件
 * * [CardListPosition.Middle] - 大卡片里中间的基础组件
 * * [CardListPosition.End] - 大卡片里最后一个基础组件
 *
 * @param onClick 点击事件
 * @param onClickLabel 点击事件标签，用于辅助服务
 * @param role 点击事件角色，用于辅助服务
 * @param holdDownState 是否按压
 * @param enabled 是否启用
 * @param selected 是否选中
 * @param startBadge 是否显示开始动作角标
 * @param endBadgeCount 结束角标数量
 * @param endIcon 结束图标
 * @param interactionSource 点击监听
 * @param content 自定义标题与摘要区域
 */
@Composable
fun BasicComponent(
    modifier: Modifier = Modifier,
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    bottomAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    onClick: (() -> Unit)? = null,
    onClickLabel: String? = null,
    role: Role? = null,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
    selected: Boolean = false,
    startBadge: Boolean = false,
    endBadgeCount: Int? = null,
    endIcon: (@Composable () -> Unit)? = null,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable ColumnScope.() -> Unit,
) = BasicComponentLayout(
    startAction = startAction,
    endActions = endActions,
    bottomAction = bottomAction,
    insideMargin = insideMargin,
    cardListPosition = cardListPosition,
    onClick = onClick,
    onClickLabel = onClickLabel,
    role = role,
    holdDownState = holdDownState,
    enabled = enabled,
    selected = selected,
    startBadge = startBadge,
    endBadgeCount = endBadgeCount,
    endIcon = endIcon,
    interactionSource = interactionSource,
    modifier = modifier,
    content = content,
    textLines = null,
)

/**
 * Shared implementation behind both overloads. A null textLines means the line count defaults to 1
 * and the start action is never top-aligned.
 */
@Composable
private fun BasicComponentLayout(
    startAction: (@Composable () -> Unit)?,
    endActions: (@Composable RowScope.() -> Unit)?,
    bottomAction: (@Composable () -> Unit)?,
    insideMargin: PaddingValues,
    cardListPosition: CardListPosition,
    onClick: (() -> Unit)?,
    onClickLabel: String?,
    role: Role?,
    holdDownState: Boolean,
    enabled: Boolean,
    selected: Boolean,
    startBadge: Boolean,
    endBadgeCount: Int?,
    endIcon: (@Composable () -> Unit)?,
    interactionSource: MutableInteractionSource?,
    textLines: BasicComponentTextLines?,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // 自适应点击反馈
    val itemInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    // The clickable lambda below is cached and keyed only on whether onClick is null. Reading
    // through this state lets it call the latest onClick without rebuilding the modifier each time
    // a caller passes a fresh lambda.
    val contentOnClick = rememberUpdatedState(onClick)
    HoldDownObserver(holdDownState, itemInteractionSource)
    // Turns selected into COUITouchSelectInteraction events on the same source, so the indication
    // attached below reacts to selection as it does to presses.
    BasicComponentSelectedObserver(selected, itemInteractionSource)
    val indication = LocalIndication.current
    // The keys cover everything the modifier captures except the onClick lambda itself. For
    // example, switching enabled to false rebuilds it as a bare indication, which still draws
    // emitted interactions but accepts no clicks.
    val couiTouchFeedbackModifier = remember(
        enabled,
        onClick != null,
        itemInteractionSource,
        role,
        onClickLabel,
        indication,
    ) {
        if (enabled && onClick != null) {
            Modifier
                .clickable(
                    interactionSource = itemInteractionSource,
                    indication = indication,
                    onClickLabel = onClickLabel,
                    role = role,
                    onClick = { contentOnClick.value?.invoke() },
                )
                .couiTouchFeedback(itemInteractionSource)
        } else {
            // With no click handler, the indication stays bound to the source, so interactions
            // emitted by the hold-down and selection observers still draw.
            Modifier.indication(itemInteractionSource, indication)
        }
    }
    // A row with CardListPosition.None ignores any enclosing card list item, so none of the
    // attach, divider or selection wiring below runs for it.
    val cardListItem = LocalCardListItem.current.takeIf { cardListPosition != CardListPosition.None }
    cardListItem?.let { listItem ->
        DisposableEffect(listItem) {
            // attach on enter and detach on dispose tie the row's lifetime to the list item. The
            // effect is keyed on listItem, so switching items detaches from the old one before
            // attaching to the new one.
            listItem.attach()
            onDispose { listItem.detach() }
        }
        // Runs in a coroutine for as long as this effect lives. It restarts whenever the list item
        // or the interaction source changes.
        LaunchedEffect(listItem, itemInteractionSource) {
            listItem.hideDividersWhilePressed(itemInteractionSource)
        }
        // SideEffect pushes selected and position only after a composition commits, so the list
        // item never sees values from a discarded composition.
        SideEffect {
            listItem.selected = selected
            listItem.position = cardListPosition
        }
    }
    // Keeps the last badge count and whether the badge is still on screen. This lets the badge
    // keep its old number while it animates out after endBadgeCount becomes null.
    val endBadgeState = remember { BasicComponentEndBadge() }
    if (endBadgeCount != null) {
        // count is written during composition for every non-null value, while shown is set only
        // once that composition commits.
        endBadgeState.count = endBadgeCount
        SideEffect {
            endBadgeState.shown = true
        }
    } else if (endBadgeState.shown) {
        // Keyed only on the state object, so the fade runs once. The frame block is empty, so
        // animate simply waits out BadgeDefaults.ScaleAnimDurationMillis before clearing shown. If
        // a count arrives mid-fade, this branch leaves composition, the effect is cancelled, and
        // shown stays true.
        LaunchedEffect(endBadgeState) {
            animate(
                initialValue = 1f,
                targetValue = 0f,
                animationSpec = tween(BadgeDefaults.ScaleAnimDurationMillis)
            ) { _, _ -> }
            endBadgeState.shown = false
        }
    }

    // 分割线起始位置
    // 如果没有开始动作和结束内容，使用内边距来决定分割线的位置
    val showEndBadge = endBadgeCount != null || endBadgeState.shown
    // showEndBadge stays true during the fade-out, so the end slot keeps its place until the
    // animation finishes.
    val hasEndContent = endActions != null || showEndBadge || endIcon != null
    // Only rows with neither start nor end content report the divider start here; rows with slots
    // report it from inside the measure policy. For example, a 16.dp start margin at density 3
    // reports 48 px.
    if (cardListItem != null && startAction == null && !hasEndContent) {
        val density = LocalDensity.current
        val layoutDirection = LocalLayoutDirection.current
        val dividerStartPadding = with(density) {
            insideMargin.calculateStartPadding(layoutDirection).roundToPx()
        }
        SideEffect {
            cardListItem.dividerStart = dividerStartPadding
        }
    }

    val extraTopPadding = cardListPosition.extraPaddingTop
    val extraBottomPadding = cardListPosition.extraPaddingBottom
    // The minimum height grows by the position's extra paddings. With extraPaddingTop of 4.dp and
    // no bottom extra, the row is at least MinHeight + 4.dp tall.
    val baseContentHeight = BasicComponentDefaults.MinHeight + extraTopPadding

    // heightIn and fillMaxWidth come before the feedback modifier, so the whole row, margins
    // included, takes clicks and draws feedback. insideMargin and the extra paddings then shrink
    // only the content area.
    Column(
        modifier = modifier
            .heightIn(min = baseContentHeight + extraBottomPadding)
            .fillMaxWidth()
            .then(couiTouchFeedbackModifier)
            .padding(insideMargin)
            .padding(top = extraTopPadding, bottom = extraBottomPadding),
        verticalArrangement = Arrangement.Center,
    ) {
        if (startAction != null || hasEndContent) {
            // Start is measured at its natural size first, then end against what remains, and the
            // center gets the rest. The keys are insideMargin, textLines and cardListItem, which
            // the policy captures.
            val customLayoutMeasurePolicy = remember(insideMargin, textLines, cardListItem) {
                MeasurePolicy { measurables, constraints ->
                    val startSpacingPx = BasicComponentDefaults.StartActionSpacing.roundToPx()
                    val endSpacingPx = BasicComponentDefaults.EndActionsSpacing.roundToPx()

                    // Slots are found by layoutId. The center is always emitted, so first is
                    // expected to match; start and end exist only when they have content.
                    val startMeasurable = measurables.firstOrNull { it.layoutId == "start" }
                    val centerMeasurable = measurables.first { it.layoutId == "center" }
                    val endMeasurable = measurables.firstOrNull { it.layoutId == "end" }

                    val totalMaxWidth = constraints.maxWidth
                    val totalMaxHeight = constraints.maxHeight
                    // Clearing the minimums stops a tight parent width from forcing the start or
                    // end slot to fill the row.
                    val standardChildConstraints = constraints.copy(minWidth = 0, minHeight = 0)

                    // 头部
                    val startPlaceable = startMeasurable?.measure(standardChildConstraints)
                    val startW = startPlaceable?.width ?: 0
                    // Spacing is reserved only when the start slot has a non-zero width.
                    val startSpacingW = if (startW > 0) startSpacingPx else 0
                    val widthAfterStart = (totalMaxWidth - startW - startSpacingW).coerceAtLeast(0)

                    // 尾部，并且保护中部时的优先级
                    val endTargetMaxWidth = if (endMeasurable != null) {
                        val safeWidthBound = (widthAfterStart - endSpacingPx).coerceAtLeast(0)
                        var endTarget = endMeasurable.maxIntrinsicWidth(totalMaxHeight)

                        val lowPriorityMinEndWidth = BasicComponentDefaults.EndLowPriorityMinWidth.roundToPx()

                        if (endTarget > lowPriorityMinEndWidth) {
                            val centerMaxIntrinsicW = centerMeasurable.maxIntrinsicWidth(totalMaxHeight)
                            val resourceAwareMax = (safeWidthBound - centerMaxIntrinsicW)
                                .coerceAtLeast(lowPriorityMinEndWidth)
                                .coerceAtMost(endTarget)
                            endTarget = resourceAwareMax
                        }
                        // 如果 endTarget <= lowPriorityMinEndWidth，则保持原样
                        endTarget.coerceAtMost(safeWidthBound)
                    } else {
                        0
                    }
                    val endPlaceable = endMeasurable?.measure(
                        standardChildConstraints.copy(maxWidth = endTargetMaxWidth)
                    )
                    val endW = endPlaceable?.width ?: 0
                    val endSpacingW = if (endW > 0) endSpacingPx else 0

                    // 获得剩余空间
                    val maxCenterW = (widthAfterStart - endW - endSpacingW).coerceAtLeast(0)
                    val centerPlaceable =
                        centerMeasurable.measure(standardChildConstraints.copy(maxWidth = maxCenterW))

                    val startH = startPlaceable?.height ?: 0
                    val endH = endPlaceable?.height ?: 0
                    val centerH = centerPlaceable.height

                    val paddingTopPx = insideMargin.calculateTopPadding().roundToPx()
                    val paddingBottomPx = insideMargin.calculateBottomPadding().roundToPx()

                    // Without textLines, as in the slot overload, one line is assumed, which keeps
                    // the start action centered.
                    val measuredLineCount = textLines?.getLineCount() ?: 1
                    // Top alignment needs a start slot, tracked text, and more than two measured
                    // lines.
                    val isTopAlignedForStart =
                        startPlaceable != null && textLines != null && measuredLineCount > REMAINING_TOTAL_LINE

                    var computedStartYOffset = 0
                    var totalContentHeight = maxOf(centerH, endH)
                    if (startPlaceable != null) {
                        // Centers the start action on the first two lines, but no higher than
                        // StartActionMinTopMargin from the row's top edge. Because insideMargin is
                        // already outside, the limit can go negative. For example, a two-line
                        // center at 40 px with startH 48 gives a raw offset of 16; a minimum of 24
                        // with 12 px top padding allows 12, so the offset is 16.
                        if (isTopAlignedForStart) {
                            val firstTwoLinesCenterY = textLines?.firstTwoLinesCenter() ?: 0f
                            val minStartTopMarginPx = BasicComponentDefaults.StartActionMinTopMargin.roundToPx()
                            val minAllowedYOffset = minStartTopMarginPx - paddingTopPx
                            val calculatedRawOffset =
                                (firstTwoLinesCenterY - (startH / 2.0f)).roundToInt()
                            computedStartYOffset = maxOf(calculatedRawOffset, minAllowedYOffset)
                            totalContentHeight = maxOf(totalContentHeight, computedStartYOffset + startH)
                        } else {
                            // compactLevel is the start height converted to dp, since density here
                            // comes from the measure scope. The required height is the start plus
                            // both margins, minus the paddings already outside. For example, 120
                            // px at density 3 is level 40; with a 36 px margin and 30 px paddings,
                            // 120 + 72 − 60 = 132.
                            val compactLevel = (startH / density).roundToInt()
                            val verticalMarginPx = BasicComponentDefaults
                                .startActionVerticalMargin(compactLevel, measuredLineCount)
                                .roundToPx()
                            val asymmetricHeight =
                                maxOf(startH + verticalMarginPx * 2 - paddingTopPx - paddingBottomPx, 0)
                            totalContentHeight = maxOf(totalContentHeight, asymmetricHeight)
                        }
                    }

                    val finalMeasuredHeight = totalContentHeight
                    // When the height is unbounded, the measured height itself serves as the upper
                    // bound, so Infinity is never used as the cap.
                    val desiredContainerHeight = finalMeasuredHeight
                        .coerceIn(constraints.minHeight, if (totalMaxHeight != Constraints.Infinity) totalMaxHeight else finalMeasuredHeight)

                    val startColWidth = startW + startSpacingW
                    val apiReportedDividerStartPx =
                        insideMargin.calculateStartPadding(layoutDirection).roundToPx() + startColWidth
                    // The divider start is written during measurement: start padding plus the
                    // measured start column. This keeps the divider in line with the text even
                    // when the start action's width changes.
                    cardListItem?.dividerStart = apiReportedDividerStartPx

                    // Children are positioned against finalMeasuredHeight rather than
                    // desiredContainerHeight. placeRelative mirrors every x position in
                    // right-to-left layouts.
                    layout(totalMaxWidth, desiredContainerHeight) {
                        val startY = if (isTopAlignedForStart) {
                            computedStartYOffset
                        } else {
                            (finalMeasuredHeight - startH) / 2
                        }
                        val centerY = (finalMeasuredHeight - centerH) / 2
                        val endY = (finalMeasuredHeight - endH).coerceAtLeast(0) / 2

                        if (startPlaceable != null) {
                            startPlaceable.placeRelative(0, startY)
                        }
                        centerPlaceable.placeRelative(startColWidth, centerY)
                        if (endPlaceable != null) {
                            // The end slot sits flush against the far edge, whatever width it was
                            // given.
                            endPlaceable.placeRelative(totalMaxWidth - endPlaceable.width, endY)
                        }
                    }
                }
            }

            Layout(
                content = {
                    if (startAction != null) {
                        Box(
                            modifier = Modifier.layoutId("start"),
                        ) {
                            startAction()
                            // The start badge overlays the start action's top-end corner, inset by
                            // StartBadgeInset. visible toggles it without changing the slot's
                            // size.
                            Badge(
                                modifier = Modifier.align(Alignment.TopEnd)
                                    .padding(
                                        top = BasicComponentDefaults.StartBadgeInset,
                                        end = BasicComponentDefaults.StartBadgeInset,
                                    ),
                                visible = startBadge
                            )
                        }
                    }

                    Column(
                        modifier = Modifier.layoutId("center"),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        content()
                    }

                    if (hasEndContent) {
                        Column(
                            modifier = Modifier.layoutId("end"),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.End
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Passes the live count, or the remembered one during the
                                // fade-out. endBadgeVisible is false during the fade, so Badge can
                                // animate out while still showing its last number.
                                BasicComponentEndDecorations(
                                    endBadgeCount = if (showEndBadge) endBadgeCount ?: endBadgeState.count else null,
                                    endBadgeVisible = endBadgeCount != null,
                                    endIcon = endIcon,
                                    hasEndActions = endActions != null,
                                )
                                if (endActions != null) {
                                    endActions.invoke(this)
                                }
                            }
                        }
                    }
                },
                measurePolicy = customLayoutMeasurePolicy
            )
        } else {
            // With no start or end content, a plain Column is used; neither the custom measure
            // policy nor textLines is involved.
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                content()
            }
        }
        if (bottomAction != null) {
            // Fixed gap between the main row and the bottom action.
            Spacer(modifier = Modifier.height(8.dp)) // 中间的间隔
            bottomAction()
        }
    }
}

@Composable
private fun BasicComponentEndDecorations(
    endBadgeCount: Int?,
    endBadgeVisible: Boolean,
    endIcon: (@Composable () -> Unit)?,
    hasEndActions: Boolean,
) {
    // Emits nothing when there is neither a badge nor an icon, so no empty Row takes up space.
    if (endBadgeCount == null && endIcon == null) return

    val spacing = BasicComponentDefaults.EndDecorationSpacing
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (endBadgeCount != null) {
            Badge(
                modifier = Modifier.padding(end = if (endIcon != null || hasEndActions) spacing else 0.dp),
                count = endBadgeCount,
                visible = endBadgeVisible,
            )
        }

        endIcon?.let { icon ->
            Box(
                modifier = Modifier
                    .padding(end = if (hasEndActions) spacing else 0.dp)
                    .size(BasicComponentDefaults.EndIconSize),
                contentAlignment = Alignment.Center,
                content = { icon() },
            )
        }
    }
}

@Composable
private fun BasicComponentSelectedObserver(
    selected: Boolean,
    interactionSource: MutableInteractionSource,
) {
    // Remembered per source, so the pending Enter survives recomposition and the matching Exit can
    // refer to it.
    val selectedState = remember(interactionSource) { BasicComponentSelectedLock() }
    // Emits Enter only when none is pending and Exit only when one is. Repeated true or false
    // values therefore never stack or orphan interactions.
    LaunchedEffect(selected, interactionSource) {
        val currentEnter = selectedState.enter
        if (selected && currentEnter == null) {
            val newInteraction = COUITouchSelectInteraction.Enter()
            selectedState.enter = newInteraction
            interactionSource.emit(newInteraction)
        }
        if (!selected && currentEnter != null) {
            selectedState.enter = null
            interactionSource.emit(COUITouchSelectInteraction.Exit(currentEnter))
        }
    }
    // On disposal or source change, a pending selection is closed with tryEmit, because onDispose
    // cannot suspend. This keeps the source from being left in a selected state.
    DisposableEffect(interactionSource) {
        onDispose {
            selectedState.enter?.let { interactionSource.tryEmit(COUITouchSelectInteraction.Exit(it)) }
            selectedState.enter = null
        }
    }
}
