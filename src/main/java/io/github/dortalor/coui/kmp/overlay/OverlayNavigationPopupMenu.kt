/*
 * Shows a list of dropdown items as a navigation popup menu. It hands visibility, dismissal
 * callbacks, size limits and rendering flags to OverlayListPopup, then fills the popup with
 * NavigationPopupMenuContent.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownDefaults
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.layout.NavigationPopupMenuContent
import io.github.dortalor.coui.kmp.layout.NavigationPopupMenuDefaults

/**
 * 通过 OverlayListPopup 显示的导航弹出菜单，末端对齐。
 */
@Composable
fun OverlayNavigationPopupMenu(
    show: Boolean,
    items: List<DropdownItem>,
    onDismissRequest: () -> Unit,
    popupModifier: Modifier = Modifier,
    onDismissFinished: (() -> Unit)? = null,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors(),
    minWidth: Dp = NavigationPopupMenuDefaults.minWidth,
    maxHeight: Dp = NavigationPopupMenuDefaults.maxHeight,
    renderInRootScaffold: Boolean = true,
    materialBlur: Boolean = true
) {
    // The position provider and the end alignment are fixed here, so callers can change only the
    // modifier, the size limits and the flags that are passed through.
    OverlayListPopup(
        show = show,
        popupModifier = popupModifier,
        popupPositionProvider = NavigationPopupMenuDefaults.positionProvider,
        alignment = PopupPositionProvider.Align.End,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        maxHeight = maxHeight,
        minWidth = minWidth,
        renderInRootScaffold = renderInRootScaffold,
        materialBlur = materialBlur
    ) {
        // The content gets the same onDismissRequest as the popup, so both the content and the
        // popup can ask the caller to close. The dropdown colors go only to the content.
        NavigationPopupMenuContent(
            items = items,
            dropdownColors = dropdownColors,
            onDismissRequest = onDismissRequest
        )
    }
}
