/*
 * Builds a preference row whose summary is an AnnotatedString that can hold links. Container
 * concerns such as the start, end and bottom slots, padding, card position, click handling, the
 * hold-down visual and the enabled state are forwarded unchanged to BasicComponent. The title and
 * summary are placed inside that component's content slot. Because the cardListPosition default
 * reads LocalCardListPosition.current, a caller that provides that local sets the position for
 * every row beneath it without passing it explicitly.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LinkText
import io.github.dortalor.coui.kmp.basic.LinkTextColors
import io.github.dortalor.coui.kmp.basic.LinkTextDefaults
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * SpannablePreference 是一种支持样式偏好项，支持在摘要信息内使用 [AnnotatedString]。
 *
 * @param title 标题，单行显示。
 * @param summary 摘要/详细信息, 多行显示，支持 [AnnotatedString]。
 * @param modifier 偏好项的样式，可用来响应用户点击事件等。
 * @param titleColor 标题颜色。
 * @param summaryColor 摘要的普通颜色。
 * @param linkColors 摘要中链接的各种状态颜色。
 * @param startAction 偏好项起始自定义操作。
 * @param endActions 偏好项结束自定义操作。
 * @param bottomAction 偏好项底部自定义操作。
 * @param insideMargin 偏好项内容内部边距。
 * @param cardListPosition 偏好项在卡片列表中的位置，
 * 通过 [LocalCardListPosition] 进行预设。
 * @param onClick 点击事件。
 * @param holdDownState 是否手动触发按住组件的状态以实现视觉效果。
 * @param enabled 偏好项是否可用。
 */
@Composable
fun SpannablePreference(
    title: String,
    summary: AnnotatedString,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    linkColors: LinkTextColors = LinkTextDefaults.linkTextColors(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    bottomAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    onClick: (() -> Unit)? = null,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {
    // Only container arguments go to BasicComponent here; the colour parameters are resolved in
    // the content lambda below, so changing enabled affects both the container and the text
    // colours.
    BasicComponent(
        modifier = modifier,
        startAction = startAction,
        endActions = endActions,
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = onClick,
        holdDownState = holdDownState,
        enabled = enabled
    ) {
        // The enabled flag selects the colour, so a disabled row draws its title in
        // titleColor.disabledColor rather than titleColor.color.
        Text(
            text = title,
            color = if (enabled) titleColor.color else titleColor.disabledColor,
            style = COUITheme.textStyles.headlineXS
        )
        // enabled is also passed to LinkText, and linkColors is separate from color, so link spans
        // in summary keep their own state colours while the rest of the text follows summaryColor.
        LinkText(
            text = summary,
            enabled = enabled,
            color = if (enabled) summaryColor.color else summaryColor.disabledColor,
            linkColors = linkColors,
            style = COUITheme.textStyles.bodyS
        )
    }
}
