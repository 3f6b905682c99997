package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.unit.Density

/**
 * Carries a list row's [handle] to the popup list layout, which reads it from the row's parent
 * data to record the row's bounds.
 */
internal class PopupListItemParentData(
    val handle: PopupListItemHandle
) : ParentDataModifier {
    override fun Density.modifyParentData(parentData: Any?): Any = this@PopupListItemParentData
}
