/*
 * Shows text with links whose look depends on whether links are enabled, and adds a builder helper
 * for appending clickable links. LinkText first resolves the string. When enabled, unstyled links
 * get the default link styles. When disabled, each link range is recoloured and the string is
 * rebuilt. The result is then passed to Text.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 显示包含链接的文本。
 *
 * @param text 由普通文本、[appendLink] 或 [LinkAnnotation] 构成的标注字符串。
 * @param modifier 应用于文本渲染节点的布局修饰符。
 * @param enabled 是否启用文本中的链接交互。
 * @param color 文本颜色覆盖；保持 [Color.Unspecified] 时使用 [style] 中的颜色。
 * @param linkColors 链接的颜色，包括禁用链接的颜色。
 * @param style 应用于整个文本的默认文本样式。
 * @param textAlign 段落对齐方式。
 * @param overflow 文本超出可用空间时的处理方式。
 * @param maxLines 最大行数。
 */
@Composable
fun LinkText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = Color.Unspecified,
    linkColors: LinkTextColors = LinkTextDefaults.linkTextColors(),
    style: TextStyle = COUITheme.textStyles.bodyXL,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    val linkStyles = LinkTextDefaults.linkStyles(linkColors)
    val disabledColor = linkColors.disabledColor
    // The resolved string is cached and rebuilt only when the text, the enabled flag, the link
    // styles or the disabled color change.
    val resolvedText = remember(text, enabled, linkStyles, disabledColor) {
        if (enabled) text.withDefaultLinkStyles(linkStyles)
        else text.withDisabledLinks(SpanStyle(color = disabledColor))
    }

    Text(
        text = resolvedText,
        modifier = modifier,
        color = color,
        textAlign = textAlign,
        overflow = overflow,
        maxLines = maxLines,
        style = style,
    )
}

/**
 * 向 [AnnotatedString.Builder] 追加一段可点击文本链接。
 *
 * @param text 展示和默认标注标签使用的链接文本。
 * @param onClick 文本链接被点击时调用的回调。
 * @param tag 注册点击监听器时使用的标注标签。
 */
fun AnnotatedString.Builder.appendLink(
    text: String,
    onClick: () -> Unit,
    tag: String = text,
) {
    // The listener ignores the link it receives and only calls onClick. Since tag defaults to the
    // shown text, two links with the same text share a tag unless one is passed.
    val annotation = LinkAnnotation.Clickable(
        tag = tag,
        linkInteractionListener = { onClick() },
    )

    withLink(annotation) {
        append(text)
    }
}

private fun AnnotatedString.withDefaultLinkStyles(linkStyles: TextLinkStyles): AnnotatedString {
    // Only Url and Clickable links without their own styles get linkStyles; every other range
    // passes through. For example, an unstyled Url over 6 until 11 becomes the same Url over 6
    // until 11 with linkStyles, keeping the range's tag.
    return mapAnnotations { range ->
        when (val item = range.item) {
            is LinkAnnotation.Url -> {
                if (item.styles == null) AnnotatedString.Range(item.copy(styles = linkStyles), range.start, range.end, range.tag) else range
            }
            is LinkAnnotation.Clickable -> {
                if (item.styles == null) AnnotatedString.Range(item.copy(styles = linkStyles), range.start, range.end, range.tag) else range
            }
            else -> range
        }
    }
}

private fun AnnotatedString.withDisabledLinks(disabledStyle: SpanStyle): AnnotatedString {
    val linkRanges = getLinkAnnotations(0, length)
    // With no links there is nothing to recolour, so the same instance is returned.
    if (linkRanges.isEmpty()) return this

    // Each link range gets a disabled-color span over the same bounds, so a link at 4 until 9
    // yields a color span at 4 until 9.
    val disabledRanges = linkRanges.map { range ->
        AnnotatedString.Range(
            item = disabledStyle,
            start = range.start,
            end = range.end,
        )
    }
    // Only text, span styles and paragraph styles go into the new string, so link annotations are
    // not carried over and the links stop reacting to clicks.
    return AnnotatedString(
        text = text,
        spanStyles = spanStyles + disabledRanges,
        paragraphStyles = paragraphStyles,
    )
}
