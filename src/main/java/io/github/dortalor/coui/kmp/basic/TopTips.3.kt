package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max

// Layout arithmetic that decides how a tip's text and title are arranged against the icon,
// the action and the close button.
private fun arrangeTopTips(
    measurer: TextMeasurer,
    density: Density,
    maxWidth: Dp,
    text: String,
    textStyle: TextStyle,
    title: String?,
    titleStyle: TextStyle,
    hasIcon: Boolean,
    actionWidth: Dp?,
    hasClose: Boolean,
    marquee: Boolean
): TopTipsArrangement {
    val textStyleValue = textStyle

    return with(density) {
        if (title == null) {
            // 无标题，仅正文
            if (marquee) return TopTipsArrangement(false, true)

            var textStartPadding = TopTipsDefaults.horizontalPadding
            if (hasIcon) {
                textStartPadding = textStartPadding + TopTipsDefaults.iconSize + TopTipsDefaults.iconSpacing
            }
            val textEndPadding = if (actionWidth != null) {
                TextToButtonGap + actionWidth + if(hasClose) ActionCloseGap + TopTipsDefaults.iconSize + CloseEndMargin else TopTipsDefaults.horizontalPadding
            } else {
                if (hasClose) TextToButtonGap + TopTipsDefaults.iconSize + TopTipsDefaults.horizontalPadding else TopTipsDefaults.horizontalPadding
            }
            val textAreaWidth = maxWidth - textStartPadding - textEndPadding
            // No measuring is done when the text has no room or is empty; the arrangement falls
            // back to both flags false.
            if (textAreaWidth <= 0.dp || text.isEmpty()) return TopTipsArrangement(false, false)

            val textLayoutResult = measure(measurer, density, text, textStyleValue, textAreaWidth)
            val lineCount = textLayoutResult.lineCount

            // More than two lines beside an icon switches to the icon-on-top arrangement; the text
            // is measured again with an end padding that leaves out the action width.
            return if (hasIcon && lineCount > 2) {
                val iconEndPadding = if (hasClose) {
                    TextToButtonGap + TopTipsDefaults.iconSize + TopTipsDefaults.horizontalPadding
                } else {
                    TopTipsDefaults.horizontalPadding
                }
                val wideTextMeasurer = measure(
                    measurer,
                    density,
                    text,
                    textStyleValue,
                    maxWidth - textStartPadding - iconEndPadding
                )
                // If the wider measure gives fewer than two lines, the center is 0, so the icon
                // top becomes just verticalPadding.
                val firstTwoLineCenterY = if (wideTextMeasurer.lineCount >= 2) {
                    (wideTextMeasurer.getLineTop(0) + wideTextMeasurer.getLineBottom(1)) / 2f
                } else {
                    0f
                }
                val contentAreaHeight = firstTwoLineCenterY.toDp()
                val iconTop =
                    TopTipsDefaults.verticalPadding + (contentAreaHeight - TopTipsDefaults.iconSize / 2).coerceAtLeast(
                        0.dp
                    )
                TopTipsArrangement(true, false, iconTop, iconTop)
            } else {
                // The second flag is true only for exactly one line.
                TopTipsArrangement(false, lineCount == 1)
            }
        } else {
            // 双行文本模式 (Title + Text)
            var textStartPadding = TopTipsDefaults.horizontalPadding
            if (hasIcon) textStartPadding = textStartPadding + TopTipsDefaults.titleIconSize + TopTipsDefaults.titleIconSpacing
            val textEndPadding = when {
                actionWidth != null && hasClose -> TextToButtonGap + actionWidth + ActionCloseGap + TopTipsDefaults.iconSize + CloseEndMargin
                actionWidth != null -> TextToButtonGap + actionWidth + TopTipsDefaults.horizontalPadding
                hasClose -> TextToButtonGap + TopTipsDefaults.iconSize + CloseEndMargin
                else -> TopTipsDefaults.horizontalPadding
            }
            val textAreaWidth = maxWidth - textStartPadding - textEndPadding

            // Natural single-line widths decide whether title or body would wrap in the text area.
            val titleContentWidth = measure(measurer, density, title, titleStyle, maxLines = 1).size.width.toDp()
            val singleTextContentWidth = measure(measurer, density, text, textStyleValue, maxLines = 1).size.width.toDp()

            val titleNeedsWrapping = titleContentWidth > textAreaWidth
            val textNeedsWrapping = singleTextContentWidth > textAreaWidth
            if (hasIcon && (titleNeedsWrapping || textNeedsWrapping)) {
                val iconEndPadding = if (hasClose) {
                    TextToButtonGap + TopTipsDefaults.iconSize + TopTipsDefaults.horizontalPadding
                } else {
                    TopTipsDefaults.horizontalPadding
                }
                val oneLineTextAreaWidth = maxWidth - textStartPadding - iconEndPadding

                // The title wraps even without the action's space, so the icon is centered on the
                // two-line title height, which is never less than titleMinHeight.
                val iconTopPadding = if (titleNeedsWrapping && titleContentWidth > oneLineTextAreaWidth) {
                    val titleHeightLayout = measure(
                        measurer,
                        density,
                        title,
                        titleStyle,
                        oneLineTextAreaWidth,
                        maxLines = 2
                    )
                    val titleHeight = max(
                        TopTipsDefaults.titleMinHeight,
                        titleHeightLayout.size.height.toDp()
                    )
                    TopTipsDefaults.verticalPadding + (titleHeight - TopTipsDefaults.titleIconSize) / 2
                } else {
                    val titleHeight = max(
                        TopTipsDefaults.titleMinHeight,
                        measure(measurer, density, title, titleStyle, maxLines = 1).size.height.toDp()
                    )
                    // The body is measured to the end padding only, and held to one line when it
                    // scrolls.
                    val bodyMeasurer = measure(
                        measurer,
                        density,
                        text,
                        textStyleValue,
                        maxWidth - textStartPadding - TopTipsDefaults.horizontalPadding,
                        if (marquee) 1 else Int.MAX_VALUE
                    )
                    val bodyFirstLineCenter = ((bodyMeasurer.getLineTop(0) + bodyMeasurer.getLineBottom(0)) / 2f).toDp()
                    val titleCenter = TopTipsDefaults.verticalPadding + titleHeight / 2
                    val bodyFirstLineActualCenter = TopTipsDefaults.verticalPadding + titleHeight + bodyFirstLineCenter
                    // The icon is centered midway between the title and the first body line; for
                    // example, padding 8, title 20 and line center 10 give 18 and 38, so 28 dp.
                    val contentCenter = (titleCenter + bodyFirstLineActualCenter) / 2
                    contentCenter - TopTipsDefaults.titleIconSize / 2
                }
                TopTipsArrangement(true, false, iconTopPadding.coerceAtLeast(0.dp), TopTipsDefaults.verticalPadding)
            } else {
                TopTipsArrangement(false, false)
            }
        }
    }
}

/**
 * A null width measures with unbounded constraints, giving the text's natural width; a negative
 * width is clamped to 0 px.
 */
private fun measure(
    textMeasurer: TextMeasurer,
    density: Density,
    text: String,
    style: TextStyle,
    width: Dp? = null,
    maxLines: Int = Int.MAX_VALUE
): TextLayoutResult =
    textMeasurer.measure(
        text = AnnotatedString(text),
        style = style,
        maxLines = maxLines,
        constraints = if (width == null) Constraints() else Constraints(
            maxWidth = with(density) { width.roundToPx().coerceAtLeast(0) }
        )
    )
