/*
 * Builds a preference row that shows, at its end, a spinning indicator while switching, otherwise
 * a status icon, or else a status text. StatusSwitchingPreference decides whether any end content
 * exists and, if so, wraps StatusSwitchingWidget in a RowScope lambda passed as endActions to
 * BasicComponent, which lays out the rest of the row. The widget picks exactly one of the three
 * visuals in a fixed priority, so callers only toggle switching and supply the status values.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.ProgressIndicatorDefaults
import io.github.dortalor.coui.kmp.basic.RotatingProgressIndicator
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 状态切换组件，在右侧显示切换中的指示器、状态图标或状态文本
 *
 * @param title 标题
 * @param modifier Modifier
 * @param status 状态文本，未切换且没有状态图标时显示
 * @param switching 是否正在切换，为 true 时显示指示器
 * @param statusIcon 状态图标，未切换时优先于状态文本显示
 * @param statusColor 状态颜色
 * @param indicatorColor 指示器颜色
 * @param indicatorSize 指示器大小
 * @param titleColor 标题颜色
 * @param summary 描述
 * @param summaryColor 描述颜色
 * @param startAction 开始操作
 * @param bottomAction 底部操作
 * @param insideMargin 内边距
 * @param cardListPosition 在卡片列表中的位置
 * @param holdDownState 是否处于按下状态
 * @param onClick 点击事件
 * @param enabled 是否可用
 *
 * @see Text
 */
@Composable
fun StatusSwitchingPreference(

    title: String,
    modifier: Modifier = Modifier,
    status: String? = null,
    switching: Boolean = false,

    statusIcon: @Composable (() -> Unit)? = null,

    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),


    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),


    statusColor: Color = StatusSwitchingPreferenceDefaults.statusColor(),
    indicatorColor: Color = ProgressIndicatorDefaults.rotatingProgressIndicatorColor(),
    indicatorSize: Dp = ProgressIndicatorDefaults.defaultRotatingProgressIndicatorSize,

    startAction: @Composable (() -> Unit)? = null,
    bottomAction: @Composable (() -> Unit)? = null,

    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,

    cardListPosition: CardListPosition = LocalCardListPosition.current,

    onClick: (() -> Unit)? = null,

    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {
    // End content exists only when some branch of StatusSwitchingWidget would draw something; for
    // example, switching false with both statusIcon and status null gives false.
    val hasCustomContent = switching || statusIcon != null || status != null
    val endActions: (@Composable RowScope.() -> Unit)? = if (hasCustomContent) {
        {
            StatusSwitchingWidget(
                status = status,
                switching = switching,
                statusIcon = statusIcon,
                statusColor = statusColor,
                indicatorColor = indicatorColor,
                indicatorSize = indicatorSize,
            )
        }
    } else {
        // With nothing to show, no endActions lambda is passed, so the widget and its start
        // padding are never composed into the row.
        null
    }

    // Every other argument passes through unchanged; only endActions is derived in this function.
    BasicComponent(
        modifier = modifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startAction,
        endActions = endActions,
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = onClick,
        holdDownState = holdDownState,
        enabled = enabled,
    )
}

/**
 * The RowScope receiver is required so the widget can use weight inside the row that
 * BasicComponent provides for endActions.
 */
@Composable
private fun RowScope.StatusSwitchingWidget(
    status: String?,
    switching: Boolean,
    statusIcon: @Composable (() -> Unit)?,
    statusColor: Color,
    indicatorColor: Color,
    indicatorSize: Dp,
) {
    // Start padding is WidgetMarginStart minus BasicComponentDefaults.EndActionsSpacing, clamped
    // at zero so a margin smaller than that spacing yields no padding rather than a negative
    // value. weight(1f, fill = false) lets the widget shrink to the leftover width without
    // stretching to fill it.
    Row(
        modifier = Modifier
            .padding(
                start = (StatusSwitchingPreferenceDefaults.WidgetMarginStart -
                        BasicComponentDefaults.EndActionsSpacing).coerceAtLeast(0.dp)
            )
            .weight(1f, fill = false),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Priority is switching, then statusIcon, then status: with switching true, a supplied
        // icon and text are both hidden. Ring diameter and stroke width keep their default ratios
        // to the size, so setting indicatorSize to twice the default doubles both.
        if (switching) {
            // 按默认尺寸的比例缩放圆环直径和线宽
            RotatingProgressIndicator(
                color = indicatorColor,
                size = indicatorSize,
                ringSize = indicatorSize * (
                    ProgressIndicatorDefaults.defaultRotatingProgressIndicatorRingDiameter /
                        ProgressIndicatorDefaults.defaultRotatingProgressIndicatorSize
                    ),
                strokeWidth = indicatorSize * (ProgressIndicatorDefaults.defaultRotatingProgressIndicatorStrokeWidth /
                        ProgressIndicatorDefaults.defaultRotatingProgressIndicatorSize)
            )
        } else if (statusIcon != null) {
            // The icon is centered in a Box and keeps whatever size the caller's content gives it.
            Box(contentAlignment = Alignment.Center) { statusIcon() }
        } else if (status != null) {
            // One line with an ellipsis, so a long status is cut off at the weighted width instead
            // of wrapping.
            Text(
                text = status,
                color = statusColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = COUITheme.textStyles.bodyM
            )
        }
    }
}
