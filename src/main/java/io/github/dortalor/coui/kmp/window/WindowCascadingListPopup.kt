package io.github.dortalor.coui.kmp.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownDefaults
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.layout.CascadingListPopupLayout
import io.github.dortalor.coui.kmp.utils.RemovePlatformDialogDefaultEffects
import io.github.dortalor.coui.kmp.utils.WindowNavigationEventScope
import io.github.dortalor.coui.kmp.utils.platformDialogProperties

/**
 * Multi-level [WindowCascadingListPopup] – renders inside a [androidx.compose.ui.window.Dialog].
 *
 * @param show             Whether the popup is visible.
 * @param entries          The list of entries to display as a multi-level dropdown.
 * @param onDismissRequest Called when the popup requests to be dismissed.
 * @param popupModifier    Modifier applied to the popup card itself.
 * @param onDismissFinished Called once the popup has finished dismissing.
 * @param popupPositionProvider Controls where the popup appears on screen.
 * @param enableWindowDim  When `true` the entire screen is dimmed behind the popup.
 * @param maxHeight        Optional maximum height for the popup content.
 * @param minWidth         Minimum width of the dropdown card.
 * @param dropdownColors   Colors for the dropdown.
 */
@Composable
fun WindowCascadingListPopup(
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
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors(),
    collapseOnSelection: Boolean = true,
    backgroundColor: Color = ListPopupDefaults.backgroundColor(),
    materialBlur: Boolean = LocalCOUIMaterialEffectEnabled.current,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current
) {
    // The Dialog's dismiss lambda reads this state, so it always calls the latest onDismissRequest
    // even when the caller passes a new lambda on recomposition.
    val currentOnDismissRequest by rememberUpdatedState(onDismissRequest)
    CascadingListPopupLayout(
        show = show,
        popupHost = { isVisible, hostContent ->
            if (isVisible) {
                // The Dialog is composed only while isVisible is true. When it turns false, the
                // Dialog leaves composition and its window is removed.
                Dialog(
                    onDismissRequest = { currentOnDismissRequest() },
                    properties = platformDialogProperties()
                ) {
                    RemovePlatformDialogDefaultEffects()
                    // Inside the Dialog, LocalView is the dialog's own view. This wrapper
                    // therefore provides the navigation event dispatcher owner found on that view
                    // tree, not the one from the host window. Without an owner there, content
                    // keeps the outer one.
                    WindowNavigationEventScope {
                        hostContent()
                    }
                }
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
        materialBlur = materialBlur,
        materialEffect = materialEffect,
    )
}
