/*
 * Builds the content of a loading dialog: a card holding an optional title, a rotating spinner,
 * optional message text and an optional cancel button, all placed inside the general
 * DialogContentLayout. LoadingDialogContentLayout passes show, popupHost, the dismiss callbacks
 * and the colours straight through to that layout. It hands the outer layout a null title and
 * summary and draws its own title inside the card instead. Whether a cancel action is present
 * decides the card width, its minimum height and the gap under the text. The private
 * LoadingSpinner takes the indicator's size, ring diameter and stroke width from
 * LoadingDialogDefaults.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.RotatingProgressIndicator
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * The spinner's top and bottom margins apply only when a title, text or cancel button is also
 * shown; a lone spinner gets no padding.
 */
private val SpinnerMarginTop = 28.dp
private val SpinnerMarginBottom = 12.dp
private val TextMarginBottom = 28.dp
/**
 * Used in place of TextMarginBottom when a cancel action is set, so the text sits 16.dp above the
 * button bar instead of 28.dp.
 */
private val TextMarginBottomCancelable = 16.dp
private val LoadingTitleMarginBottom = 6.dp
private val TextMarginHorizontal = 16.dp

@Composable
fun LoadingDialogContentLayout(
    show: Boolean,
    popupHost: @Composable (Boolean, @Composable () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    text: String? = null,
    textColor: Color = Color.Unspecified,
    spinnerColor: Color = Color.Unspecified,
    backgroundColor: Color = Color.Unspecified,
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    topInset: Dp? = null,
    materialStroke: Boolean = false,
    title: String? = null,
    titleColor: Color = Color.Unspecified,
    cancelAction: DialogButtonBarAction? = null
) {
    // A cancel action selects cancelableCardWidth, drops the minimum height to 0.dp and picks the
    // smaller margin under the text.
    val hasCancel = cancelAction != null

    // Title and summary are null here so the outer layout draws no header of its own. insideMargin
    // is zero, so all spacing inside the card comes from the modifiers below.
    DialogContentLayout(
        show = show,
        titleColor = titleColor,
        summaryColor = Color.Unspecified,
        popupHost = popupHost,
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        title = null,
        summary = null,
        backgroundColor = backgroundColor,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        outsideMargin = DialogDefaults.outsideMargin,
        insideMargin = DpSize(0.dp, 0.dp),
        cornerRadius = LoadingDialogDefaults.cornerRadius,
        maxWidth = if (hasCancel) LoadingDialogDefaults.cancelableCardWidth else LoadingDialogDefaults.cardWidth,
        topInset = topInset,
        materialStroke = materialStroke
    ) {
        // The width repeats the maxWidth chosen above. Without a cancel action the column is at
        // least cardMinHeight tall, and Arrangement.Center keeps a short spinner-only column in
        // the middle of it.
        val cardContentModifier = Modifier
            .width(if (hasCancel) LoadingDialogDefaults.cancelableCardWidth else LoadingDialogDefaults.cardWidth)
            .heightIn(min = if (hasCancel) 0.dp else LoadingDialogDefaults.cardMinHeight)

        Column(
            modifier = cardContentModifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (title != null) {
                DialogTitle(
                    text = title,
                    color = titleColor,
                    modifier = Modifier
                        .padding(horizontal = DialogDefaults.insideMargin.width)
                        .padding(
                            top = DialogDefaults.insideMargin.height,
                            bottom = LoadingTitleMarginBottom
                        )
                )
            }

            // If any companion element is present, the spinner gets 28.dp above and 12.dp below.
            // For example, a title with no text and no cancel action gives the title followed by
            // the padded spinner.
            if (text != null || hasCancel || title != null) {

                LoadingSpinner(
                    color = spinnerColor,
                    modifier = Modifier.padding(
                        top = SpinnerMarginTop,
                        bottom = SpinnerMarginBottom
                    )
                )

                if (text != null) {
                    Text(
                        text = text,
                        color = textColor,
                        textAlign = TextAlign.Center,
                        style = COUITheme.textStyles.bodyM,
                        modifier = Modifier
                            .padding(horizontal = TextMarginHorizontal)
                            .padding(
                                bottom = if (hasCancel) TextMarginBottomCancelable else TextMarginBottom
                            )
                    )
                }
            } else {
                // Spinner alone: no title, text or cancel button
                LoadingSpinner(
                    color = spinnerColor
                )
            }

            // Only the negative slot of the button bar is filled; positive is null.
            if (cancelAction != null) {
                DialogButtonBar(
                    negative = cancelAction,
                    positive = null
                )
            }
        }
    }
}

@Composable
private fun LoadingSpinner(
    color: Color,
    modifier: Modifier = Modifier
) {
    // Every spinner dimension comes from LoadingDialogDefaults, so callers can set only its colour
    // and its modifier.
    RotatingProgressIndicator(
        color = color,
        modifier = modifier,
        size = LoadingDialogDefaults.spinnerSize,
        ringSize = LoadingDialogDefaults.spinnerRingDiameter,
        strokeWidth = LoadingDialogDefaults.spinnerStrokeWidth
    )
}
