/*
 * Shows a user-statement dialog as a bottom sheet placed inside a platform Dialog window. The
 * largest of the status bar, caption bar and display cutout top insets becomes the sheet's top
 * inset. BottomSheetContentLayout manages the sheet and calls popupHost with its own show flag and
 * the content to host, and the Dialog exists only while that flag is true. Back, outside-tap and
 * in-content dismiss requests all run the latest onDismissRequest, and the sheet may be dismissed
 * only when that callback is non-null.
 */
package io.github.dortalor.coui.kmp.window

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import io.github.dortalor.coui.kmp.layout.BottomSheetContentLayout
import io.github.dortalor.coui.kmp.layout.BottomSheetDefaults
import io.github.dortalor.coui.kmp.layout.UserStatementDialogContent
import io.github.dortalor.coui.kmp.layout.UserStatementDialogDefaults
import io.github.dortalor.coui.kmp.layout.UserStatementListItem
import io.github.dortalor.coui.kmp.theme.LocalDismissState
import io.github.dortalor.coui.kmp.utils.RemovePlatformDialogDefaultEffects
import io.github.dortalor.coui.kmp.utils.WindowNavigationEventScope
import io.github.dortalor.coui.kmp.utils.platformDialogProperties

/**
 * 基于平台 Dialog 的用户协议窗口对话框。
 */
@Composable
public fun WindowUserStatementDialog(
    show: Boolean,
    onConfirm: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    logo: Painter? = null,
    title: String? = null,
    appName: String? = null,
    appMessage: String? = null,
    listItems: List<UserStatementListItem> = emptyList(),
    onListItemClick: ((Int) -> Unit)? = null,
    statement: AnnotatedString? = null,
    protocolText: AnnotatedString? = null,
    confirmText: String = UserStatementDialogDefaults.confirmText,
    exitText: String = UserStatementDialogDefaults.exitText,
    backgroundColor: Color = BottomSheetDefaults.backgroundColor(),
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    materialStroke: Boolean = false,
    customContent: (@Composable () -> Unit)? = null,
) {
    // Three inset sources are read separately because, depending on the window, the caption bar or
    // cutout can reach lower than the status bar.
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val captionBarTop = WindowInsets.captionBar.asPaddingValues().calculateTopPadding()
    val cutoutTop = WindowInsets.displayCutout.asPaddingValues().calculateTopPadding()
    // Keyed on all three values, so the maximum is recomputed only when one changes; for example,
    // status 24dp, caption 0dp and cutout 32dp give 32dp.
    val topInsetPadding = remember(statusBarTop, captionBarTop, cutoutTop) {
        maxOf(statusBarTop, captionBarTop, cutoutTop)
    }
    // Holding the callback in updated state lets the long-lived dismiss lambdas below always call
    // the newest onDismissRequest instead of the one captured at first composition; a null value
    // makes them do nothing.
    val dismissRequest = rememberUpdatedState(onDismissRequest)

    // The sheet is fixed in place: no dragging, no drag handle, no header, no nested scrolling and
    // zero inside margin; allowDismiss is tied to whether onDismissRequest was supplied.
    BottomSheetContentLayout(
        show = show,
        backgroundColor = backgroundColor,
        cornerRadius = BottomSheetDefaults.cornerRadius,
        sheetMaxWidth = BottomSheetDefaults.maxWidth,
        outsideMargin = BottomSheetDefaults.outsideMargin,
        insideMargin = DpSize(0.dp, 0.dp),
        dragHandleColor = BottomSheetDefaults.dragHandleColor(),
        popupHost = { sheetShow, platformContent ->
            if (sheetShow) {
                // The platform window is composed only while sheetShow is true, so it is removed
                // when the sheet reports it is hidden; its own dismiss request is routed to the
                // current callback.
                Dialog(
                    onDismissRequest = { dismissRequest.value?.invoke() },
                    properties = platformDialogProperties(),
                ) {
                    // Runs inside the dialog window before the sheet content is composed.
                    RemovePlatformDialogDefaultEffects()
                    // The sheet content is composed inside WindowNavigationEventScope within the
                    // dialog window.
                    WindowNavigationEventScope {
                        platformContent()
                    }
                }
            }
        },
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        draggable = false,
        allowDismiss = onDismissRequest != null,
        showInMaxHeight = false,
        showDragHandle = false,
        enableNestedScroll = false,
        topInset = topInsetPadding,
        materialStroke = materialStroke,
        showHeader = false,
        content = {
            CompositionLocalProvider(LocalDismissState provides { dismissRequest.value?.invoke() }) {
                // Confirm and exit go straight to their callbacks, while any descendant reading
                // LocalDismissState triggers the current onDismissRequest, or nothing when it is
                // null.
                UserStatementDialogContent(
                    onConfirm = onConfirm,
                    onExit = onExit,
                    logo = logo,
                    title = title,
                    appName = appName,
                    appMessage = appMessage,
                    listItems = listItems,
                    onListItemClick = onListItemClick,
                    statement = statement,
                    protocolText = protocolText,
                    confirmText = confirmText,
                    exitText = exitText,
                    customContent = customContent,
                )
            }
        },
    )
}
