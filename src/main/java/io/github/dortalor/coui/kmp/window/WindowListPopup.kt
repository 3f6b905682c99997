/*
 * Shows a list popup inside its own platform dialog window rather than in the calling window.
 * WindowListPopup gives ListPopupLayout a popupHost that wraps the laid-out popup in a Dialog, and
 * passes every styling, sizing and dismissal option through unchanged. Both the dialog's dismiss
 * callback and the dismiss state handed to the content call the latest onDismissRequest.
 */
package io.github.dortalor.coui.kmp.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog

import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.basic.PreciseClickState
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.layout.ListPopupLayout
import io.github.dortalor.coui.kmp.theme.LocalDismissState
import io.github.dortalor.coui.kmp.utils.RemovePlatformDialogDefaultEffects
import io.github.dortalor.coui.kmp.utils.WindowNavigationEventScope
import io.github.dortalor.coui.kmp.utils.platformDialogProperties

@Composable
fun WindowListPopup(
    show: Boolean,
    popupModifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    popupPositionProvider: PopupPositionProvider = ListPopupDefaults.dropdownPositionProvider,
    alignment: PopupPositionProvider.Align = PopupPositionProvider.Align.Start,
    enableWindowDim: Boolean = false,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    maxHeight: Dp? = null,
    minWidth: Dp = ListPopupDefaults.minWidth,
    preciseClickState: PreciseClickState? = null,
    backgroundColor: Color = ListPopupDefaults.backgroundColor(),
    materialBlur: Boolean = LocalCOUIMaterialEffectEnabled.current,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    content: @Composable () -> Unit
) {
    // Keeps the newest callback, so the lambdas given to the dialog and to the content still call
    // the current onDismissRequest after recomposition. When it is null, these lambdas do nothing.
    val currentOnDismissRequest by rememberUpdatedState(onDismissRequest)

    ListPopupLayout(
        show = show,
        // Hosts the popup inside a platform dialog window while it is visible.
        popupHost = { visible, hostContent ->
            if (visible) {
                Dialog(
                    onDismissRequest = { currentOnDismissRequest?.invoke() },
                    properties = platformDialogProperties()
                ) {
                    // Runs inside the dialog, so the platform's default dialog effects are removed
                    // for this window only.
                    RemovePlatformDialogDefaultEffects()
                    WindowNavigationEventScope {
                        hostContent()
                    }
                }
            }
        },
        popupModifier = popupModifier,
        backgroundModifier = backgroundModifier,
        popupPositionProvider = popupPositionProvider,
        alignment = alignment,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        maxHeight = maxHeight,
        minWidth = minWidth,
        preciseClickState = preciseClickState,
        backgroundColor = backgroundColor,
        materialBlur = materialBlur,
        materialEffect = materialEffect,
    ) {
        // Lets content close the popup through LocalDismissState. This goes through the same
        // callback as a dismissal from the dialog itself.
        CompositionLocalProvider(LocalDismissState provides { currentOnDismissRequest?.invoke() }) {
            content()
        }
    }
}
