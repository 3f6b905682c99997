/*
 * Shows a user statement dialog as a bottom sheet. The sheet layout receives fixed defaults for
 * shape, width and margin, plus a host lambda that places the sheet inside the popup dialog
 * layout. Dragging, the drag handle, the header and nested scrolling are switched off. Dismissing
 * is allowed only when a dismiss callback is supplied. Confirm, exit, list clicks and all text
 * pass straight through to the statement content.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.layout.BottomSheetContentLayout
import io.github.dortalor.coui.kmp.layout.BottomSheetDefaults
import io.github.dortalor.coui.kmp.layout.UserStatementDialogContent
import io.github.dortalor.coui.kmp.layout.UserStatementDialogDefaults
import io.github.dortalor.coui.kmp.layout.UserStatementListItem
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils

/**
 * 用户协议浮窗弹窗。
 *
 * 通过 [BottomSheetContentLayout] 承载 [UserStatementDialogContent]，
 * 并由 [COUIPopupUtils.DialogLayout] 负责弹窗宿主。
 */
@Composable
fun OverlayUserStatementDialog(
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
    renderInRootScaffold: Boolean = true,
    materialStroke: Boolean = false,
    customContent: (@Composable () -> Unit)? = null
) {
    // The extra size is zero. Because allowDismiss is tied to onDismissRequest being non-null,
    // passing null for that callback turns dismissing off.
    BottomSheetContentLayout(
        show,
        backgroundColor,
        BottomSheetDefaults.cornerRadius,
        BottomSheetDefaults.maxWidth,
        BottomSheetDefaults.outsideMargin,
        DpSize(0.dp, 0.dp),
        BottomSheetDefaults.dragHandleColor(),
        { visible: Boolean, hostContent: @Composable () -> Unit ->
            // 将外部的可见性同步到弹窗宿主所需的状态中
            val visibleState = remember { mutableStateOf(false) }
            // The remembered holder keeps the same state object across recompositions. Assigning
            // it on every recomposition forwards each new visible value the sheet layout passes
            // in.
            visibleState.value = visible
            // Both transitions are None, so the host adds no enter or exit animation of its own.
            // The two boolean flags are passed positionally as false.
            COUIPopupUtils.DialogLayout(
                visibleState,
                EnterTransition.None,
                ExitTransition.None,
                false,
                false,
                renderInRootScaffold = renderInRootScaffold
            ) {
                // Renders the content that the sheet layout hands to this host lambda.
                hostContent()
            }
        },
        modifier,
        backgroundModifier,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        defaultWindowInsetsPadding = true,
        allowDismiss = onDismissRequest != null,
        showDragHandle = false,
        draggable = false,
        enableNestedScroll = false,
        materialStroke = materialStroke,
        showHeader = false
    ) {
        // Every argument is forwarded unchanged. Defaults such as confirmText and exitText
        // therefore come from this function's own signature.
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
}
