package io.github.dortalor.coui.kmp.overlay

import androidx.compose.runtime.Composable
import io.github.dortalor.coui.kmp.layout.DialogContentLayout
import io.github.dortalor.coui.kmp.layout.DialogDefaults

/**
 * Plain dialog shown through OverlayDialogHost: an optional title and summary, the caller's
 * content below them, and bottomAction (usually a DialogButtonBar) at the bottom of the card.
 * Back and a tap outside the card call onDismissRequest.
 */
@Composable
fun OverlayDialog(
    show: Boolean,
    title: String? = null,
    summary: String? = null,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    renderInRootScaffold: Boolean = true,
    content: @Composable () -> Unit,
    bottomAction: @Composable () -> Unit,
) {
    DialogContentLayout(
        show = show,
        titleColor = DialogDefaults.titleColor(),
        summaryColor = DialogDefaults.summaryColor(),
        backgroundColor = DialogDefaults.backgroundColor(),
        outsideMargin = DialogDefaults.outsideMargin,
        insideMargin = DialogDefaults.insideMargin,
        popupHost = { visible, hostContent ->
            OverlayDialogHost(
                visible = visible,
                renderInRootScaffold = renderInRootScaffold,
                content = hostContent
            )
        },
        title = title,
        summary = summary,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        customContent = content,
        content = bottomAction
    )
}
