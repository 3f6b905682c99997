/*
 * Supplies the parent layout with this modifier itself as parent data, discarding any incoming
 * value, so the layout can read the row's cells.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.unit.Density

internal class PopupHorizontalRowParentData(
    val cells: () -> List<PopupListItemHandle>
) : ParentDataModifier {
    override fun Density.modifyParentData(parentData: Any?): Any = this@PopupHorizontalRowParentData
}
