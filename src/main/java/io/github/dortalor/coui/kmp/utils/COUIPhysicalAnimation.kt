/*
 * Damping formulas for overscroll: drag movement shrinks linearly as the overscroll nears its
 * maximum, and overfling distance grows along a curve that levels off at a fixed share of the
 * screen size.
 */
package io.github.dortalor.coui.kmp.utils

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

internal object COUIPhysicalAnimation {
    private const val OVERFLING_MAX_DISTANCE_SCREEN_FACTOR = 0.3731f
    private const val OVERSCROLL_DRAG_RATIO = 0.4f

    /**
     * 计算实际的越界距离（带阻尼）
     */
    fun calcRealOverScrollDist(
        delta: Int, overScroll: Int, maxOverScroll: Int
    ): Int {
        val ratio = 1.0f - min(abs(overScroll) * 1.0f / maxOverScroll, 1.0f)
        // E.g. delta 100, overScroll 50 and max 100 give a ratio of 0.5 and a result of
        // 100*0.5/5*2 = 20.
        return ((delta * ratio / 5.0f) * 2.0f).toInt()
    }

    fun overScrollDragFactor(overScroll: Float, maxOverScroll: Float): Float {
        if (maxOverScroll <= 0f) return 0f
        val ratio = 1.0f - min(abs(overScroll) / maxOverScroll, 1.0f)
        // E.g. an overscroll of half the maximum gives 0.2, and one at or past the maximum gives
        // 0.
        return OVERSCROLL_DRAG_RATIO * ratio
    }

    fun calcOverFlingDecelerateDist(edge: Int, over: Int, screenSize: Int): Int {
        val A = OVERFLING_MAX_DISTANCE_SCREEN_FACTOR * screenSize
        val B = over * A
        val C = (over.toDouble() * over + A * A).let(::sqrt)
        // E.g. over 300 and screen 1000 give A≈373 and C≈479, so the result is 233 plus edge.
        return (B / C).toInt() + edge
    }

    /**
     * 越界量 → 显示位移：over * displayMax / sqrt(over² + displayMax²)，
     * displayMax 为 screenSize 的固定比例。
     */
    fun overFlingDisplayDistance(
        over: Float,
        screenSize: Float,
    ): Float {
        if (over == 0f || screenSize <= 0f) return 0f
        val displayMax = OVERFLING_MAX_DISTANCE_SCREEN_FACTOR * screenSize
        return over * displayMax / sqrt(over * over + displayMax * displayMax)
    }
}
