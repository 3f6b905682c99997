/*
 * Builds one ListDialogChoiceIndicationNode per interaction source, all tinted with this factory's
 * single color.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode

internal class ListDialogChoiceIndication(
    private val color: Color,
) : IndicationNodeFactory {

    override fun create(interactionSource: InteractionSource): DelegatableNode =
        ListDialogChoiceIndicationNode(interactionSource, color)

    /**
     * Equality and hash depend only on the color, so two factories with the same color compare
     * equal and Compose can keep the existing nodes.
     */
    override fun equals(other: Any?): Boolean {
        val that = other as? ListDialogChoiceIndication ?: return false
        return that.color == color
    }

    override fun hashCode(): Int = color.hashCode()
}
