/*
 * Builds a progress dialog by passing everything to DialogContentLayout with the standard
 * DialogDefaults margins. A full-width, centered box in the custom content slot holds a
 * fixed-width linear progress bar, and a button bar goes in the content slot. The caller's
 * popupHost receives the show flag and the composed content, so showing, dimming and dismissal are
 * left to that host and DialogContentLayout. The progress value is clamped before it is drawn.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.basic.LinearProgressIndicator
import io.github.dortalor.coui.kmp.basic.ProgressIndicatorColors

/**
 * Only cancelAction reaches the button bar and its second action is passed as null, so this dialog
 * takes no confirm action.
 */
@Composable
fun ProgressDialogContentLayout(
    show: Boolean,
    progress: Float,
    popupHost: @Composable (show: Boolean, content: @Composable () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    titleColor: Color = Color.Unspecified,
    summary: String? = null,
    summaryColor: Color = Color.Unspecified,
    cancelAction: DialogButtonBarAction? = null,
    progressColors: ProgressIndicatorColors = ProgressDialogDefaults.progressColors(),
    backgroundColor: Color = Color.Unspecified,
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    topInset: Dp? = null,
    materialStroke: Boolean = false,
) {
    // The margins are not parameters here, so every progress dialog gets DialogDefaults spacing.
    DialogContentLayout(
        show = show,
        titleColor = titleColor,
        summaryColor = summaryColor,
        backgroundColor = backgroundColor,
        outsideMargin = DialogDefaults.outsideMargin,
        insideMargin = DialogDefaults.insideMargin,
        popupHost = popupHost,
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        title = title,
        summary = summary,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        topInset = topInset,
        materialStroke = materialStroke,
        customContent = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = ProgressDialogDefaults.paddingTop, bottom = ProgressDialogDefaults.paddingBottom),
                contentAlignment = Alignment.Center
            ) {
                // Clamping keeps the bar in range, so 1.3f draws as 1f and -0.2f as 0f.
                LinearProgressIndicator(
                    modifier = Modifier.width(ProgressDialogDefaults.progressWidth),
                    progress = progress.coerceIn(0f, 1f),
                    colors = progressColors,
                    heightDp = ProgressDialogDefaults.progressHeight
                )
            }
        },
        content = {
            DialogButtonBar(
                cancelAction,
                null
            )
        }
    )
}
