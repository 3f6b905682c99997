/*
 * Shows a cascading dropdown list by passing nearly every parameter straight to
 * CascadingListPopupLayout and giving it a popupHost lambda that draws each popup through
 * COUIPopupUtils.PopupLayout. The layout calls the host with a visibility flag and the content.
 * The host copies that flag into remembered state, which PopupLayout reads as isShow, while the
 * outer show goes to PopupLayout as show. The host turns off its own transitions, dimming and
 * shadow, and enableWindowDim reaches only the layout.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownDefaults
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.layout.CascadingListPopupLayout
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils
import io.github.dortalor.coui.kmp.utils.popupHostInsideBackdrop

/**
 * materialBlur and materialEffect both default to the current LocalCOUIMaterialEffectEnabled
 * value, so one composition local switches both unless a caller overrides them separately.
 */
@Composable
fun OverlayCascadingListPopup(
    show: Boolean,
    entries: List<DropdownEntry>,
    onDismissRequest: () -> Unit,
    popupModifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    onDismissFinished: (() -> Unit)? = null,
    popupPositionProvider: PopupPositionProvider = ListPopupDefaults.dropdownPositionProvider,
    alignment: PopupPositionProvider.Align = PopupPositionProvider.Align.End,
    enableWindowDim: Boolean = false,
    maxHeight: Dp? = null,
    minWidth: Dp = ListPopupDefaults.minWidth,
    renderInRootScaffold: Boolean = true,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors(),
    collapseOnSelection: Boolean = true,
    backgroundColor: Color = ListPopupDefaults.backgroundColor(),
    materialBlur: Boolean = LocalCOUIMaterialEffectEnabled.current,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current
) {
    // Inside popupHost, remember keeps a single State object across recompositions, and the
    // assignment runs on every recomposition, so PopupLayout always holds a State that tracks the
    // latest visible flag.
    CascadingListPopupLayout(
        show = show,
        popupHost = { visible, content ->
            val insidePopup = remember { mutableStateOf(false) }
            insidePopup.value = visible
            COUIPopupUtils.PopupLayout(
                isShow = insidePopup,
                show = show,
                enterTransition = EnterTransition.None,
                exitTransition = ExitTransition.None,
                enableWindowDim = false,
                shadowEffect = false,
                renderInRootScaffold = renderInRootScaffold
            ) {
                // The layout's content is drawn directly as the popup body, with no extra wrapping
                // here.
                content()
            }
        },
        entries = entries,
        onDismissRequest = onDismissRequest,
        dropdownColors = dropdownColors,
        popupModifier = popupModifier,
        backgroundModifier = backgroundModifier,
        onDismissFinished = onDismissFinished,
        popupPositionProvider = popupPositionProvider,
        alignment = alignment,
        enableWindowDim = enableWindowDim,
        maxHeight = maxHeight,
        minWidth = minWidth,
        collapseOnSelection = collapseOnSelection,
        backgroundColor = backgroundColor,
        // Blur is skipped when the popup host already sits inside a backdrop
        materialBlur = materialBlur && !popupHostInsideBackdrop(renderInRootScaffold),
        materialEffect = materialEffect
    )
}
