/*
 * Pointer-input node that forwards each pointer callback to a delegated suspending input node,
 * which runs the current block. Giving it a block through update resets that handler, so input
 * handling starts over with the new block.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.unit.IntSize

@OptIn(ExperimentalComposeUiApi::class)
internal class ScrollBarPointerInputNode(
    private var block: suspend PointerInputScope.() -> Unit
) : DelegatingNode(), PointerInputModifierNode {
    /**
     * The lambda reads the block field each time it starts rather than the block passed at
     * creation, so after update and the reset the new block is the one that runs.
     */
    private val pointerInputNode = delegate(SuspendingPointerInputModifierNode { block() })

    fun update(block: suspend PointerInputScope.() -> Unit) {
        this.block = block
        pointerInputNode.resetPointerInputHandler()
    }

    override fun onPointerEvent(
        pointerEvent: PointerEvent,
        pass: PointerEventPass,
        bounds: IntSize
    ) {
        pointerInputNode.onPointerEvent(pointerEvent, pass, bounds)
    }

    override fun onCancelPointerInput() {
        pointerInputNode.onCancelPointerInput()
    }

    override fun onDensityChange() {
        pointerInputNode.onDensityChange()
    }

    override fun onViewConfigurationChange() {
        pointerInputNode.onViewConfigurationChange()
    }

    /**
     * Returning true lets sibling nodes under the same pointer receive these events too.
     */
    override fun sharePointerInputWithSiblings(): Boolean = true
}
