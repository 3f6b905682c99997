package io.github.dortalor.coui.kmp.popup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.ListPopupColumn
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.PreciseClickState
import io.github.dortalor.coui.kmp.overlay.OverlayListPopup
import io.github.dortalor.coui.kmp.window.WindowListPopup

/**
 * Shows [entries] in an overlay list popup while [expanded] is true. With an
 * [anchorPreciseClickState] the popup opens at the recorded touch point of the anchor.
 */
@Composable
fun OverlayDropdownPopup(
    entries: List<DropdownEntry>,
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    maxHeight: Dp?,
    dropdownColors: DropdownColors,
    renderInRootScaffold: Boolean,
    collapseOnSelection: Boolean,
    anchorPreciseClickState: PreciseClickState?,
) {
    val onItemClick = rememberDropdownItemClick(entries, collapseOnSelection, onDismissRequest)
    OverlayListPopup(
        show = expanded,
        popupPositionProvider = dropdownPopupPositionProvider(anchorPreciseClickState),
        onDismissRequest = onDismissRequest,
        maxHeight = maxHeight,
        renderInRootScaffold = renderInRootScaffold,
        preciseClickState = anchorPreciseClickState,
    ) {
        ListPopupColumn {
            DropdownEntriesPopupContent(entries, dropdownColors, onItemClick)
        }
    }
}

/**
 * Window variant of [OverlayDropdownPopup]: the list popup is hosted in a platform dialog window.
 */
@Composable
fun WindowDropdownPopup(
    entries: List<DropdownEntry>,
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    maxHeight: Dp?,
    colors: DropdownColors,
    collapseOnSelection: Boolean,
    preciseClickState: PreciseClickState?,
) {
    val onItemClick = rememberDropdownItemClick(entries, collapseOnSelection, onDismissRequest)
    WindowListPopup(
        show = expanded,
        popupPositionProvider = dropdownPopupPositionProvider(preciseClickState),
        onDismissRequest = onDismissRequest,
        maxHeight = maxHeight,
        preciseClickState = preciseClickState,
    ) {
        ListPopupColumn {
            DropdownEntriesPopupContent(entries, colors, onItemClick)
        }
    }
}

// A popup tied to a touch point uses the context-menu placement; otherwise it drops down from
// the anchor.
private fun dropdownPopupPositionProvider(preciseClickState: PreciseClickState?) =
    if (preciseClickState != null) {
        ListPopupDefaults.contextMenuPositionProvider
    } else {
        ListPopupDefaults.dropdownPositionProvider
    }

/**
 * Runs the picked item's action, then closes the popup when [collapseOnSelection] is set.
 */
@Composable
private fun rememberDropdownItemClick(
    entries: List<DropdownEntry>,
    collapseOnSelection: Boolean,
    onDismissRequest: () -> Unit,
): (entryIdx: Int, itemIdx: Int) -> Unit {
    val currentOnDismissRequest by rememberUpdatedState(onDismissRequest)
    return remember(entries, collapseOnSelection) {
        { entryIdx, itemIdx ->
            entries.getOrNull(entryIdx)?.items?.getOrNull(itemIdx)?.onClick?.invoke()
            if (collapseOnSelection) currentOnDismissRequest()
        }
    }
}
