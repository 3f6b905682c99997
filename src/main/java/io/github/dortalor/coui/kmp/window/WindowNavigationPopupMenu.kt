/*
 * Shows a navigation menu of dropdown items inside a window-level list popup. It forwards the
 * visibility, dismissal, sizing and blur settings to WindowListPopup and fills the popup with
 * NavigationPopupMenuContent.
 */
package io.github.dortalor.coui.kmp.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownDefaults
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.layout.NavigationPopupMenuDefaults
import io.github.dortalor.coui.kmp.layout.NavigationPopupMenuContent

@Composable
fun WindowNavigationPopupMenu(
    show: Boolean,
    items: List<DropdownItem>,
    onDismissRequest: () -> Unit,
    popupModifier: Modifier = Modifier,
    onDismissFinished: (() -> Unit)? = null,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors(),
    minWidth: Dp = NavigationPopupMenuDefaults.minWidth,
    maxHeight: Dp = NavigationPopupMenuDefaults.maxHeight,
    materialBlur: Boolean = true
) {
    // Placement is fixed to the navigation menu's position provider with end alignment, so callers
    // of this function can only change size, colors and blur.
    WindowListPopup(
        show = show,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        materialBlur = materialBlur,
        maxHeight = maxHeight,
        minWidth = minWidth,
        popupPositionProvider = NavigationPopupMenuDefaults.positionProvider,
        alignment = PopupPositionProvider.Align.End,
        popupModifier = popupModifier
    ) {
        // The same onDismissRequest reaches both the popup and the menu content, so either one can
        // ask the caller to close the menu. The caller still owns the show flag.
        NavigationPopupMenuContent(
            items = items,
            dropdownColors = dropdownColors,
            onDismissRequest = onDismissRequest
        )
    }
}
