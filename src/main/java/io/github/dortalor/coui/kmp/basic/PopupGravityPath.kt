/*
 * Builds and samples a cubic Bezier path from a start offset back to the origin. The path bows
 * sideways by an arc that grows with distance and with how diagonal the displacement is. `from()`
 * derives the control points, and `pointAt()` evaluates positions along the curve.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * popup 回弹用的三阶 Bezier 引力路径：起点为 (ax, ay)，终点为原点，
 * P1/P2 沿起止连线的法向偏移形成弧线。
 */
internal data class PopupGravityPath(
    val ax: Float,
    val ay: Float,
    val p1x: Float,
    val p1y: Float,
    val p2x: Float,
    val p2y: Float,
) {
    /**
     * The end point's term is omitted because it is the origin. t=0 returns (ax, ay) and t=1
     * returns (0, 0).
     */
    fun pointAt(t: Float): Offset {
        val u = 1f - t
        val b0 = u * u * u
        val b1 = 3f * u * u * t
        val b2 = 3f * u * t * t
        return Offset(
            ax * b0 + p1x * b1 + p2x * b2,
            ay * b0 + p1y * b1 + p2y * b2,
        )
    }

    companion object {
        /** 位移（乘 pxScale）不超过该值时不产生弧度。 */
        const val GRAVITY_DISTANCE_MIN = 30f
        /** 位移（乘 pxScale）达到该值时弧度最大。 */
        const val GRAVITY_DISTANCE_MAX = 400f
        /** 最大法向偏移量（乘 pxScale）。 */
        const val GRAVITY_ARC_MAX = 130f
        /** P1 在起止连线上的位置比例。 */
        const val GRAVITY_P1_T = 0.35f
        /** P2 在起止连线上的位置比例。 */
        const val GRAVITY_P2_T = 0.65f

        val None = PopupGravityPath(0f, 0f, 0f, 0f, 0f, 0f)

        /** (ax, ay) 为起点位移，路径终点为原点；pxScale 为像素换算系数。 */
        fun from(ax: Float, ay: Float, pxScale: Float = 1f): PopupGravityPath {
            val dx = -ax
            val dy = -ay
            val dist = sqrt(dx * dx + dy * dy)
            if (dist < 1f) {
                // Under one unit of distance, no arc is computed: P1 sits at the start and P2 at
                // the origin.
                return PopupGravityPath(ax, ay, ax, ay, 0f, 0f)
            }
            val distanceMin = pxScale * GRAVITY_DISTANCE_MIN
            val span = pxScale * (GRAVITY_DISTANCE_MAX - GRAVITY_DISTANCE_MIN)
            // With pxScale 1 and dist 215, the factor is (215 − 30) / 370 = 0.5.
            val distanceFactor = ((dist - distanceMin) / span).coerceIn(0f, 1f)
            val absX = abs(dx)
            val absY = abs(dy)
            // An axis-aligned move gives zero arc because the smaller component is 0. For dx = dy
            // = −200, dist ≈ 282.8, the factor ≈ 0.683, and the arc ≈ 130 × 0.683 × 1 ≈ 88.8.
            val arc = GRAVITY_ARC_MAX * pxScale * distanceFactor *
                    (minOf(absX, absY) / (maxOf(absX, absY) + 1e-4f))
            // 取位移方向的法向，并统一到 y 为正的一侧
            var nx = -dy / dist
            var ny = dx / dist
            // Flipping the normal makes the curve always bow toward positive y, whichever way the
            // start lies.
            if (ny < 0f) {
                nx = -nx
                ny = -ny
            }
            // A nearly vertical move gives a near-zero ny, so the normal is pinned to (0, 1).
            if (abs(ny) < 1e-3f) {
                nx = 0f
                ny = 1f
            }
            return PopupGravityPath(
                ax = ax,
                ay = ay,
                p1x = ax + dx * GRAVITY_P1_T + nx * arc,
                p1y = ay + dy * GRAVITY_P1_T + ny * arc,
                p2x = ax + dx * GRAVITY_P2_T + nx * arc,
                p2y = ay + dy * GRAVITY_P2_T + ny * arc,
            )
        }
    }
}
