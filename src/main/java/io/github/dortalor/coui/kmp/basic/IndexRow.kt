/*
 * Holds one drawn index row's vertical span, its key index, and the keys it collapses.
 */
package io.github.dortalor.coui.kmp.basic

internal class IndexRow(
    val originalIndex: Int,   // 原数组索引
    val isCollect: Boolean,   // 是否是收纳行
    val isDot: Boolean,       // 收纳行是否真的有隐藏元素（点显示）
    val hidden: IntArray,     // 收纳行隐藏的原数组索引列表
    val top: Float,
    val bottom: Float
)
