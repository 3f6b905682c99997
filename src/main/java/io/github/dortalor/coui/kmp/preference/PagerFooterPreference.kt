package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.basic.LinkTextColors
import io.github.dortalor.coui.kmp.basic.LinkTextDefaults

/**
 * 页面页脚选项组件
 *
 * 特性：
 * - 支持可选标题
 * - 可选的底部额外边距
 * - 专为Pager页面设计的底部展示
 * - 支持链接点击交互
 *
 * @param summary 页脚描述文本，支持AnnotatedString富文本
 * @param title 可选标题文本
 * @param withExtraMarginBottom 是否添加底部额外边距，默认true
 * @param titleColor 标题文本颜色
 * @param summaryColor 描述文本颜色
 * @param linkColors 链接文本颜色配置
 * @param modifier 应用于根布局的修饰符
 * @param insideMargin 内部边距
 */
@Composable
fun PagerFooterPreference(
    summary: AnnotatedString,
    modifier: Modifier = Modifier,
    title: String? = null,
    withExtraMarginBottom: Boolean = true,
    titleColor: Color = PagerFooterPreferenceDefaults.TitleColor,
    summaryColor: Color = PagerFooterPreferenceDefaults.SummaryColor,
    linkColors: LinkTextColors = LinkTextDefaults.linkTextColors(),
    insideMargin: PaddingValues = PagerFooterPreferenceDefaults.InsideMargin,
) {
    // The extra bottom margin is 24.dp when withExtraMarginBottom is true and 0.dp otherwise. It
    // is chained after the caller's modifier, so it sits inside it. A background or border set by
    // the caller also covers this margin. It is separate from insideMargin.
    PagerDescription(
        summary = summary,
        title = title,
        titleColor = titleColor,
        summaryColor = summaryColor,
        linkColors = linkColors,
        insideMargin = insideMargin,
        modifier = modifier.padding(bottom = if (withExtraMarginBottom) PagerFooterPreferenceDefaults.MarginBottom else 0.dp),
    )
}

/**
 * 页面页脚选项组件（字符串版本）
 *
 * 特性：
 * - 支持可选标题
 * - 可选的底部额外边距
 * - 专为Pager页面设计的底部展示
 *
 * @param summary 页脚描述文本
 * @param title 可选标题文本
 * @param withExtraMarginBottom 是否添加底部额外边距，默认true
 * @param titleColor 标题文本颜色
 * @param summaryColor 描述文本颜色
 * @param modifier 应用于根布局的修饰符
 * @param insideMargin 内部边距
 */
@Composable
@NonRestartableComposable
fun PagerFooterPreference(
    summary: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    withExtraMarginBottom: Boolean = true,
    titleColor: Color = PagerFooterPreferenceDefaults.TitleColor,
    summaryColor: Color = PagerFooterPreferenceDefaults.SummaryColor,
    insideMargin: PaddingValues = PagerFooterPreferenceDefaults.InsideMargin,
) {
    // Plain text becomes an AnnotatedString with no spans, so it has no links and linkColors is
    // passed as null. Being non-restartable, this overload never recomposes on its own and reruns
    // only with its caller. The bottom margin rule matches the AnnotatedString overload.
    PagerDescription(
        summary = AnnotatedString(summary),
        title = title,
        titleColor = titleColor,
        summaryColor = summaryColor,
        linkColors = null,
        insideMargin = insideMargin,
        modifier = modifier.padding(bottom = if (withExtraMarginBottom) PagerFooterPreferenceDefaults.MarginBottom else 0.dp),
    )
}
