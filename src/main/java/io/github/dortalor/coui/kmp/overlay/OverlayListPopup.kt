package io.github.dortalor.coui.kmp.overlay

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.basic.PreciseClickState
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.layout.ListPopupLayout
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils
import io.github.dortalor.coui.kmp.utils.popupHostInsideBackdrop

/**
 * Overlay variant of the list popup. It renders through COUIPopupUtils.PopupLayout with no dim
 * and no shadow of its own. renderInRootScaffold sets the overlay route and, through popupHostInsideBackdrop, whether
 * material blur is kept. Both material flags default to LocalCOUIMaterialEffectEnabled.
 */
@Composable
fun OverlayListPopup(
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
    renderInRootScaffold: Boolean = true,
    preciseClickState: PreciseClickState? = null,
    backgroundColor: Color = ListPopupDefaults.backgroundColor(),
    materialBlur: Boolean = LocalCOUIMaterialEffectEnabled.current,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    content: @Composable () -> Unit,
) {
    // The popupLayout lambda copies showPopup into a remembered MutableState on every
    // recomposition, because PopupLayout takes a state object, not a Boolean. show reads the
    // outer show flag rather than showPopup.
    ListPopupLayout(
        show = show,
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
        // Blur is only applied when the popup host is not already inside a backdrop
        materialBlur = materialBlur && !popupHostInsideBackdrop(renderInRootScaffold),
        materialEffect = materialEffect,
        content = content,
        popupHost = { showPopup, hostContent ->
            val popupShowState = remember { mutableStateOf(false) }
            popupShowState.value = showPopup
            COUIPopupUtils.PopupLayout(
                isShow = popupShowState,
                show = show,
                enterTransition = EnterTransition.None,
                exitTransition = ExitTransition.None,
                enableWindowDim = false,
                shadowEffect = false,
                renderInRootScaffold = renderInRootScaffold,
            ) {
                // hostContent is the popup body built by ListPopupLayout. It is drawn here with no
                // enter or exit transition of its own.
                hostContent()
            }
        },
    )
}
