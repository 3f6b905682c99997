/*
 * Holds the toolbar's item handles as Compose state, plus a plain list of their on-screen
 * rectangles, and answers hit tests by mapping a point to a slot index. The two lists are matched
 * by position, so index i of itemBounds must describe index i of items.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

@Stable
internal class FloatingEditToolbarState {
    var items by mutableStateOf<List<FloatingEditToolbarItemHandle?>>(emptyList())

    /**
     * Not snapshot state, so replacing the rectangles does not by itself trigger recomposition.
     */
    var itemBounds: List<Rect> = emptyList()

    // An empty toolbar or any slot that is not explicitly disabled keeps feedback on
    val touchFeedbackEnabled: Boolean
        get() = items.isEmpty() || items.any { it?.enabled != false }

    fun itemAt(position: Offset): FloatingEditToolbarItemHandle? {
        val index = indexAt(position)
        return items.getOrNull(index).takeIf { index >= 0 }
    }

    fun boundsAt(position: Offset): Rect? {
        val index = indexAt(position)
        return itemBounds.getOrNull(index)
    }

    /**
     * Edges are inclusive, and the first matching rectangle wins where bounds overlap; -1 means no
     * hit.
     */
    private fun indexAt(position: Offset): Int {
        itemBounds.forEachIndexed { index, bounds ->
            if (
                position.x in bounds.left..bounds.right &&
                position.y in bounds.top..bounds.bottom
            ) {
                return index
            }
        }
        return -1
    }
}
