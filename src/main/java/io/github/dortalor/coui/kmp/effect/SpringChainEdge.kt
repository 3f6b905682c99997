/*
 * Names which end of a list an overstretch is measured from.
 */
package io.github.dortalor.coui.kmp.effect

/**
 * 过度拉伸方向（用于对称“回弹”）。
 *
 * - Start：相对列表起点（前排/顶部）
 * - End：相对列表终点（后排/底部）
 */
enum class SpringChainEdge {
    Start,
    End,
}
