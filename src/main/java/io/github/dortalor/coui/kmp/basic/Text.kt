/*
 * Two Text overloads, one for a String and one for an AnnotatedString, both forward to BasicText
 * after folding their colour and typography arguments into a single style with mergedTextStyle.
 * Overflow, wrapping, line counts and the layout callback bypass that merge and go to BasicText
 * directly. The merge reads LocalContentColor, so it runs during composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor

/**
 * Displays text in a COUI text style.
 *
 * The colour is [color] when specified, else the colour of [style], else [LocalContentColor].
 * [fontSize], [fontWeight], [textAlign] and [lineHeight] override [style] when given.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = COUITheme.textStyles.bodyM,
) {
    // The style is rebuilt on every composition. With overflow Clip and maxLines Int.MAX_VALUE as
    // defaults, text wraps without limit unless the caller caps it.
    BasicText(
        text = text,
        modifier = modifier,
        style = mergedTextStyle(style, color, fontSize, fontWeight, textAlign, lineHeight),
        onTextLayout = onTextLayout,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
    )
}

/**
 * [Text] for an [AnnotatedString]; span styles and links in [text] are kept.
 */
@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = COUITheme.textStyles.bodyM,
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = mergedTextStyle(style, color, fontSize, fontWeight, textAlign, lineHeight),
        onTextLayout = onTextLayout,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
    )
}

/**
 * This is composable only because it reads LocalContentColor.current, so it must be called during
 * composition.
 */
@Composable
private fun mergedTextStyle(
    style: TextStyle,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight?,
    textAlign: TextAlign?,
    lineHeight: TextUnit,
): TextStyle {
    // The colour falls back in order: an explicit color wins, then the style's own colour, then
    // the ambient content colour. For example, a Text with bodyM and no colour inside a Surface
    // takes that Surface's contentColor, as long as bodyM's colour is unspecified.
    val textColor = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    // merge keeps style's value wherever an argument is unspecified: a TextUnit.Unspecified size
    // or line height, or a null weight, leaves style alone. For the same reason, a null textAlign
    // is mapped to TextAlign.Unspecified so it does not override.
    return style.merge(
        color = textColor,
        fontSize = fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign ?: TextAlign.Unspecified,
        lineHeight = lineHeight,
    )
}
