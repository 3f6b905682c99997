package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidatePlacement
import androidx.compose.ui.platform.InspectorInfo

/**
 * A [ModifierNodeElement] for creating the [OverscrollNode].
 *
 * @param isVertical Whether the scroll direction is vertical or horizontal.
 * @param nestedScrollToParent Whether this node should also dispatch nested scroll events to its parent.
 */
private data class OverscrollElement(
    val isVertical: Boolean,
    val nestedScrollToParent: Boolean,
) : ModifierNodeElement<OverscrollNode>() {

    /**
     * Called once when the modifier first attaches; later changes go through update on the same
     * node.
     */
    override fun create(): OverscrollNode {
        return OverscrollNode(isVertical, nestedScrollToParent)
    }

    /**
     * Runs when a new element is not equal to the previous one. Data class equality compares both
     * flags.
     */
    override fun update(node: OverscrollNode) {
        node.update(isVertical, nestedScrollToParent)
        // Invalidate placement when properties change to update the node's position and size.
        node.invalidatePlacement()
    }

    // Provides inspector information for debugging and tools.
    override fun InspectorInfo.inspectableProperties() {
        // Shown in inspector tooling; it does not affect behaviour.
        name = "overScrollOutOfBound"
        properties["isVertical"] = isVertical
        properties["nestedScrollToParent"] = nestedScrollToParent
    }
}
