/*
 * Exposes a list's orientation, reverse flag, last row and viewport length.
 */
package io.github.dortalor.coui.kmp.effect

interface SpringChainTarget {
    val isVertical: Boolean
    val isReverseLayout: Boolean
    fun lastRowIndex(): Int
    fun viewportLength(): Int
}
