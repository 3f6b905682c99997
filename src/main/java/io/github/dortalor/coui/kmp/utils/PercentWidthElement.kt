/*
 * Carries the percent-width settings into the modifier chain and keeps a PercentWidthNode in step
 * with them. Compose calls create once to build the node, then calls update whenever a replacing
 * element is unequal. As a data class, equality compares all five fields.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateMeasurement
import androidx.compose.ui.platform.InspectorInfo

internal data class PercentWidthElement(
    val gridNumber: Int,
    val type: PercentWidthType,
    val marginType: GridMarginType,
    val mode: PercentWidthMode,
    val parentChildHierarchy: Boolean,
) : ModifierNodeElement<PercentWidthNode>() {
    override fun create(): PercentWidthNode {
        return PercentWidthNode(
            gridNumber = gridNumber,
            type = type,
            marginType = marginType,
            mode = mode,
            parentChildHierarchy = parentChildHierarchy,
        )
    }

    override fun update(node: PercentWidthNode) {
        node.gridNumber = gridNumber
        node.type = type
        node.marginType = marginType
        node.mode = mode
        node.parentChildHierarchy = parentChildHierarchy
        // The node reads these fields only while measuring, so without this call it would keep its
        // old layout after a settings change.
        node.invalidateMeasurement()
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "percentWidth"
        properties["gridNumber"] = gridNumber
        properties["type"] = type
        properties["marginType"] = marginType
        properties["mode"] = mode
        properties["parentChildHierarchy"] = parentChildHierarchy
    }
}
