/*
 * Shows a bottom sheet inside a dialog-style popup by passing every sheet setting unchanged to
 * BottomSheetContentLayout and supplying the popup host it draws into. The host is
 * COUIPopupUtils.DialogLayout, driven by the visibility flag and content that
 * BottomSheetContentLayout hands to the popupHost lambda. Of the caller's parameters,
 * renderInRootScaffold is the only one that reaches the dialog rather than the sheet layout.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import io.github.dortalor.coui.kmp.layout.BottomSheetContentLayout
import io.github.dortalor.coui.kmp.layout.BottomSheetDefaults
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils

/**
 * 基于 Popup/Dialog 的 OverlayBottomSheet。
 */
@Composable
fun OverlayBottomSheet(
    show: Boolean,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    startAction: (@Composable () -> Unit)? = null,
    endAction: (@Composable () -> Unit)? = null,
    backgroundColor: Color = BottomSheetDefaults.backgroundColor(),
    enableWindowDim: Boolean = true,
    cornerRadius: Dp = BottomSheetDefaults.cornerRadius,
    sheetMaxWidth: Dp = BottomSheetDefaults.maxWidth,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    outsideMargin: DpSize = BottomSheetDefaults.outsideMargin,
    insideMargin: DpSize = BottomSheetDefaults.insideMargin,
    defaultWindowInsetsPadding: Boolean = true,
    dragHandleColor: Color = BottomSheetDefaults.dragHandleColor(),
    showDragHandle: Boolean = false,
    handlePanel: Boolean = false,
    showInMaxHeight: Boolean = false,
    allowDismiss: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    draggable: Boolean = true,
    enablePullUp: Boolean = true,
    enableNestedScroll: Boolean = true,
    renderInRootScaffold: Boolean = true,
    materialStroke: Boolean = false,
    content: @Composable () -> Unit
) {
    // Inside popupHost, visibleState is remembered, so DialogLayout keeps the same State object
    // across recompositions, and it is overwritten with showHost on each pass so its value follows
    // the flag. The dialog gets no enter or exit transition, no window dim and no insets padding.
    // The caller's enableWindowDim and defaultWindowInsetsPadding go only to
    // BottomSheetContentLayout, so those effects are set on the sheet layout and not on the
    // dialog.
    BottomSheetContentLayout(
        show = show,
        backgroundColor = backgroundColor,
        cornerRadius = cornerRadius,
        sheetMaxWidth = sheetMaxWidth,
        outsideMargin = outsideMargin,
        insideMargin = insideMargin,
        dragHandleColor = dragHandleColor,
        showDragHandle = showDragHandle,
        handlePanel = handlePanel,
        defaultWindowInsetsPadding = defaultWindowInsetsPadding,
        showInMaxHeight = showInMaxHeight,
        allowDismiss = allowDismiss,
        enableWindowDim = enableWindowDim,
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        title = title,
        startAction = startAction,
        endAction = endAction,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        dismissOnClickOutside = dismissOnClickOutside,
        draggable = draggable,
        enablePullUp = enablePullUp,
        enableNestedScroll = enableNestedScroll,
        materialStroke = materialStroke,
        popupHost = { showHost, hostContent ->
            val visibleState = remember { mutableStateOf(false) }
            visibleState.value = showHost
            COUIPopupUtils.DialogLayout(
                show = visibleState,
                enterTransition = EnterTransition.None,
                exitTransition = ExitTransition.None,
                enableWindowDim = false,
                defaultWindowInsetsPadding = false,
                renderInRootScaffold = renderInRootScaffold,
                content = { hostContent() }
            )
        },
        content = content
    )
}
