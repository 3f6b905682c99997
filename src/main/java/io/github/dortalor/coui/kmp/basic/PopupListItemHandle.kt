/*
 * Mutable per-row record of geometry, flags and callbacks that the gesture host hit-tests and
 * highlights.
 */
package io.github.dortalor.coui.kmp.basic

internal class PopupListItemHandle {
    var top = 0f
    var bottom = 0f
    var enabled = true
    var hasIcon = false
    var hasSubmenu = false
    var singleLine = true

    var onClick: () -> Unit = {}

    var onLongClick: (() -> Unit)? = null

    var horizontal = false
    var left = 0f
    var right = 0f

    var localTop = 0f
    var localBottom = 0f

    var maskRadius = 0f

    var maskHeightCap = 0f

    /**
     * Ranges are half-open. A horizontal cell also needs x in [left, right), so x == right misses.
     */
    fun contains(x: Float, y: Float): Boolean =
        y >= top && y < bottom && (!horizontal || (x >= left && x < right))
}
