package io.github.dortalor.coui.kmp.popup

import io.github.dortalor.coui.kmp.basic.DropdownEntry

/**
 * Snapshot of the per-item `selected` flags at the moment the dropdown dialog opened.
 *
 * This is a plain (non-Compose) holder: call [update] with the latest `show` flag and
 * entries; it re-captures only on a closed→open transition.
 */
internal class DropdownDialogOpenedSelection {
    private var showing: Boolean = false
    private var selected: List<List<Boolean>> = emptyList()

    fun update(show: Boolean, entries: List<DropdownEntry>) {
        // Capture only on the closed-to-open edge, so selections changed while the dialog stays
        // open leave the snapshot as it was.
        if (show && !showing) {
            selected = entries.map { entry -> entry.items.map { item -> item.selected } }
        }
        showing = show
    }

    /**
     * Indices out of range, or no snapshot taken yet, read as false.
     */
    fun isSelected(entryIdx: Int, itemIdx: Int): Boolean =
        selected.getOrNull(entryIdx)?.getOrNull(itemIdx) == true
}
