/*
 * Modifier element that installs a ScrollBarPointerInputNode running the given suspend block.
 * Equality and hash use only the four keys, so the block never decides on its own whether Compose
 * treats the element as changed.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

/**
 * 滚动条指针输入节点。
 */
@OptIn(ExperimentalComposeUiApi::class)
internal class ScrollBarPointerInputElement(
    private val key1: Any?,
    private val key2: Any?,
    private val key3: Any?,
    private val key4: Any?,
    private val block: suspend PointerInputScope.() -> Unit
) : ModifierNodeElement<ScrollBarPointerInputNode>() {
    override fun create(): ScrollBarPointerInputNode = ScrollBarPointerInputNode(block)

    /**
     * Compose calls this when the new element is not equal to the old one, meaning some key
     * changed; the node then takes the new block and restarts input handling.
     */
    override fun update(node: ScrollBarPointerInputNode) {
        node.update(block)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScrollBarPointerInputElement) return false
        return key1 == other.key1 &&
            key2 == other.key2 &&
            key3 == other.key3 &&
            key4 == other.key4
    }

    /**
     * Mixes the keys in the same order equals compares them, with null counted as 0, so equal
     * elements hash alike.
     */
    override fun hashCode(): Int {
        var result = key1?.hashCode() ?: 0
        result = 31 * result + (key2?.hashCode() ?: 0)
        result = 31 * result + (key3?.hashCode() ?: 0)
        result = 31 * result + (key4?.hashCode() ?: 0)
        return result
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "scrollBarPointerInput"
        properties["key1"] = key1
        properties["key2"] = key2
        properties["key3"] = key3
        properties["key4"] = key4
    }
}
