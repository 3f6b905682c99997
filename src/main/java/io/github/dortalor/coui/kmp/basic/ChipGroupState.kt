/*
 * Holds chip selection as a Compose-observable set of indices, plus a collapsed flag; toggle
 * enforces the single-selection and selection-required rules.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ChipGroupState(
    val singleSelection: Boolean = false,
    val selectionRequired: Boolean = false,
    initialSelection: Set<Int> = emptySet(),
    initialCollapsed: Boolean = false,
) {

    var selectedIndices by mutableStateOf(
        if (singleSelection) {
            // Single selection keeps only the first element in the set's iteration order.
            initialSelection.take(n = 1).toSet()
        } else {
            initialSelection.toSet()
        },
    )
        private set

    var collapsed by mutableStateOf(initialCollapsed)

    fun isSelected(index: Int): Boolean = index in selectedIndices

    fun toggle(index: Int) {
        selectedIndices = if (index in selectedIndices) {
            // With selectionRequired, deselecting the last chip is ignored: {2} stays {2} after
            // toggle(2).
            if (selectionRequired && selectedIndices.size == 1) {
                selectedIndices
            } else {
                selectedIndices - index
            }
        } else {
            // Single selection replaces the whole set, so {1} becomes {3} after toggle(3).
            if (singleSelection) setOf(index) else selectedIndices + index
        }
    }

    fun clearSelection() {
        // This sets the empty set even when selectionRequired is true.
        selectedIndices = emptySet()
    }
}
