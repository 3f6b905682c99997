/*
 * Plain holder of a left offset, a width and a height, all as Int values.
 */
package io.github.dortalor.coui.kmp.basic

class FabPlacement(
    val left: Int,
    val width: Int,
    val height: Int,
)
