/*
 * Modifier element for the search bar lift: it creates a SearchBarLiftNode from expanded and
 * targetTop, and on recomposition pushes new values into the existing node instead of rebuilding
 * it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.unit.Dp

/**
 * As a data class, its equality covers expanded and targetTop, so Compose skips update when
 * neither has changed.
 */
internal data class SearchBarLiftElement(
    val expanded: Boolean,
    val targetTop: Dp,
) : ModifierNodeElement<SearchBarLiftNode>() {
    override fun create(): SearchBarLiftNode = SearchBarLiftNode(
        expanded = expanded,
        targetTop = targetTop,
    )

    override fun update(node: SearchBarLiftNode) {
        node.update(expanded = expanded, targetTop = targetTop)
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "searchBarLift"
        properties["expanded"] = expanded
        properties["targetTop"] = targetTop
    }
}
