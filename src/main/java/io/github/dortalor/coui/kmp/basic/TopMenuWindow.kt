package io.github.dortalor.coui.kmp.basic

/**
 * The visible part of the morphing top-menu panel in px: its offset from the panel's left edge
 * and its size. The window always starts at the panel's top.
 */
internal class TopMenuWindow(offsetX: Int, val width: Int, val height: Int) {
    val x: Int = offsetX
    val y: Int = 0
}
