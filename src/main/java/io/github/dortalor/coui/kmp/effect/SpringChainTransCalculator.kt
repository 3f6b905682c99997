/*
 * Maps a row index, distance and edge to a translation amount.
 */
package io.github.dortalor.coui.kmp.effect

/**
 * 平移量计算器接口。
 */
fun interface SpringChainTransCalculator {
    fun getTrans(index: Int, distance: Float, edge: SpringChainEdge): Float
}
