/*
 * Holds default spring tension and friction for main and attached rows, a row limit, and a
 * translation calculator. The calculator multiplies distance by TransFactor and ignores both index
 * and edge.
 */
package io.github.dortalor.coui.kmp.effect

// ================================
// Chain物理参数
// ================================

object SpringChainDefaults {
    val mainTension = 150f
    val mainFriction = 10f
    val attachmentTension = 150f
    val attachmentFriction = 10f

    val BaseMainTension = 40f
    val BaseMainFriction = 6f
    val BaseAttachmentTension = 70f
    val BaseAttachmentFriction = 10f
    val maxRows = 50
    // ================================
    // 平移系数计算器
    // 公式: trans = distance * factor
    // ================================
    val TransFactor = 0.1f

    val transCalculator =
        object : SpringChainTransCalculator {
            // For example, a distance of 200 gives a translation of 20 for any row or edge.
            override fun getTrans(index: Int, distance: Float, edge: SpringChainEdge): Float = TransFactor * distance
        }
}
