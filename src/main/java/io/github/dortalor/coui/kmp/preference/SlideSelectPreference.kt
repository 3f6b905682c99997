/*
 * Renders a clickable settings row that shows the current choice as a short label next to a small
 * drawn up/down arrow icon. Layout, title, summary, click handling, pressed state and enabled
 * state are all handed to BasicComponent. Only its end slot is built here: caller end actions
 * first, then the optional selection label, then the arrow icon. The label and icon take their
 * colors from SlideSelectPreferenceColors for the current enabled flag. The icon is drawn on a
 * Canvas by scaling two triangles from a 24-unit grid.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.theme.COUITheme

@Composable
fun SlideSelectPreference(
    title: String,
    modifier: Modifier = Modifier,
    selectionText: String? = null,
    onClick: (() -> Unit)? = null,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    colors: SlideSelectPreferenceColors = SlideSelectPreferenceDefaults.slideSelectPreferenceColors(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    bottomAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {
    // Every parameter except endActions passes through unchanged, so row behaviour matches other
    // BasicComponent-based preferences.
    BasicComponent(
        modifier = modifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startAction,
        endActions = {
            endActions?.let {
                // weight(1f, false) lets the caller's actions shrink when the row is narrow
                // without forcing them to fill spare width.
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .weight(1f, false),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    it()
                }
            }
            val hasText = !selectionText.isNullOrEmpty()
            // Selection Text
            if (!selectionText.isNullOrEmpty()) {
                // The label is capped at SelectionTextMaxWidth and end-aligned, so short text sits
                // against the icon and long text is squeezed before the icon is.
                Text(
                    text = selectionText,
                    modifier = Modifier
                        .padding(start = SlideSelectPreferenceDefaults.SelectionTextPaddingStart)
                        .widthIn(max = SlideSelectPreferenceDefaults.SelectionTextMaxWidth)
                        .align(Alignment.CenterVertically)
                        .weight(1f, false),
                    color = colors.selectionTextColor(enabled),
                    textAlign = TextAlign.End,
                    style = COUITheme.textStyles.bodyM
                )
            }

            // The slide indicator.
            SlideSelectIndicator(
                color = colors.indicatorColor(enabled),
                modifier = Modifier
                    .padding(start = if (hasText) SlideSelectPreferenceDefaults.IndicatorMarginStart else 0.dp)
                    .align(Alignment.CenterVertically)
            )
        },
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = onClick,
        holdDownState = holdDownState,
        enabled = enabled
    )
}

@Composable
private fun SlideSelectIndicator(
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The icon's canvas is always IndicatorSize, independent of the label.
    Canvas(
        modifier = modifier
            .size(SlideSelectPreferenceDefaults.IndicatorSize)
    ) {
        // minDimension keeps the shape proportional on a non-square canvas. Dividing by 24 maps
        // grid units to pixels: a 48 px canvas gives a factor of 2, so the top tip lands at (24,
        // 10).
        val canvasSize = size.minDimension
        val scaleFactor = canvasSize / 24f

        // 1. 上方箭头
        val topArrowPath = Path().apply {
            // The top triangle points up, with its tip at (12, 5) and its flat base at y = 10.67.
            moveTo(12.00f * scaleFactor, 5.00f * scaleFactor)
            lineTo(16.33f * scaleFactor, 10.67f * scaleFactor)
            lineTo(7.67f * scaleFactor, 10.67f * scaleFactor)
            close()
        }

        // 2. 下方箭头
        val bottomArrowPath = Path().apply {
            // The bottom triangle mirrors the top one about y = 12. Its base is at 13.33 and its
            // tip is at (12, 19), leaving a gap of about 2.67 units between the two.
            moveTo(7.67f * scaleFactor, 13.33f * scaleFactor)
            lineTo(16.33f * scaleFactor, 13.33f * scaleFactor)
            lineTo(12.00f * scaleFactor, 19.00f * scaleFactor)
            close()
        }

        // Both triangles are filled with the same color, so the disabled color dims them together.
        drawPath(topArrowPath, color)
        drawPath(bottomArrowPath, color)
    }
}
