/*
 * Shows the loading dialog as an in-app overlay by passing every parameter except
 * renderInRootScaffold straight to LoadingDialogContentLayout. In its place it supplies a
 * popupHost lambda that puts the layout's content inside COUIPopupUtils.DialogLayout, and
 * renderInRootScaffold goes to that host instead. The host keeps a remembered
 * MutableState<Boolean> because DialogLayout takes a state holder rather than a plain flag.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.layout.DialogButtonBarAction
import io.github.dortalor.coui.kmp.layout.DialogDefaults
import io.github.dortalor.coui.kmp.layout.LoadingDialogDefaults
import io.github.dortalor.coui.kmp.layout.LoadingDialogContentLayout
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils

/**
 * 以应用内覆盖层形式展示加载弹窗。
 */
@Composable
fun OverlayLoadingDialog(
    show: Boolean,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    text: String? = null,
    textColor: Color = LoadingDialogDefaults.textColor(),
    spinnerColor: Color = LoadingDialogDefaults.spinnerColor(),
    backgroundColor: Color = DialogDefaults.backgroundColor(),
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    renderInRootScaffold: Boolean = true,
    materialStroke: Boolean = false,
    title: String? = null,
    titleColor: Color = DialogDefaults.titleColor(),
    cancelAction: DialogButtonBarAction? = null,
) {
    // The host's state is created once, starting at false, and is overwritten with the latest
    // visible value on every recomposition before DialogLayout reads it. DialogLayout therefore
    // keeps observing the same state object while it flips between true and false.
    LoadingDialogContentLayout(
        show = show,
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        text = text,
        textColor = textColor,
        spinnerColor = spinnerColor,
        backgroundColor = backgroundColor,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        materialStroke = materialStroke,
        title = title,
        titleColor = titleColor,
        cancelAction = cancelAction,
        popupHost = { visible, hostContent ->
            val visibleState = remember { mutableStateOf(false) }
            visibleState.value = visible

            COUIPopupUtils.DialogLayout(
                show = visibleState,
                enterTransition = EnterTransition.None,
                exitTransition = ExitTransition.None,
                enableWindowDim = false,
                defaultWindowInsetsPadding = false,
                renderInRootScaffold = renderInRootScaffold,
            ) {
                // The host adds no transition, no dim and no inset padding of its own, so
                // enableWindowDim only reaches LoadingDialogContentLayout.
                hostContent()
            }
        },
    )
}
