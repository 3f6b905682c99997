/*
 * Builds a rounded-capsule outline as a closed Path and holds no state of its own: capsuleMix
 * turns a weight into the mix that distance takes, and appendContour computes one quarter in local
 * long/short-axis coordinates, then mirrors it into the four quadrants. Each quarter is a flat
 * run, a sampled side transition and a sampled end cap. Every sample point comes from bisecting
 * distance along a ray in root, with its tangent taken from the finite-difference gradient, and
 * hermite turns consecutive samples into cubic Béziers.
 */
package io.github.dortalor.coui.kmp.squircle.internal

import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 软胶囊（soft capsule）轮廓生成内核。
 *
 * 以 [distance] 给出的距离场求零等值线，按四分之一轮廓采样为分段三次 Bézier，
 * 再镜像到四个象限写入 [Path]（见 [appendContour]）。
 */
internal object SoftCapsule {
    const val PURE_CAPSULE_WEIGHT = 1.005f // weight ≤ 该值时按纯胶囊处理
    const val MIN_RADIUS_PX = 2f
    private const val K_MAX = 26.6                 // 长边软化长度系数
    private const val JUNCTION_X_BAND = 70.0       // 沿长边的过渡带宽系数
    private const val JUNCTION_Y_BAND = 60.0       // 沿短边的过渡带宽系数
    private const val K_ABS = 1.0
    private const val SCALE_PER_RADIUS = 0.0125    // 上述系数乘以 短半轴·该值 得到实际长度
    private const val CAP_SEGMENTS = 16            // 角圆弧被采样成的三次 Bézier 段数
    private const val SIDE_SEGMENTS = 8            // 长边过渡段被采样成的三次 Bézier 段数
    private const val ROOT_ITERATIONS = 36         // root() 二分迭代次数
    private const val GRADIENT_STEP = 1e-4         // gradient() 有限差分的偏移
    private const val EPSILON = 0.01f              // 比较各角半径时的容差

    /** 四角半径一致且不小于 min(width, height)/2 时视为全圆角胶囊。 */
    fun isFullyRounded(radii: FloatArray, width: Float, height: Float): Boolean {
        // Throws on an empty array; every radius must lie within EPSILON of the first, so {50,
        // 50.005, 49.995, 50} passes.
        val first = radii[0]
        for (radius in radii) if (abs(radius - first) > EPSILON) return false
        return isFullyRounded(first, width, height)
    }

    fun isFullyRounded(
        topLeft: Float,
        topRight: Float,
        bottomRight: Float,
        bottomLeft: Float,
        width: Float,
        height: Float,
    ): Boolean =
        (abs(topRight - topLeft) <= EPSILON &&
            abs(bottomRight - topLeft) <= EPSILON &&
            abs(bottomLeft - topLeft) <= EPSILON &&
            isFullyRounded(topLeft, width, height))

    /**
     * Half the shorter side is the largest radius that fits: on a 100×200 rect a radius of 50
     * qualifies, 49.9 does not.
     */
    fun isFullyRounded(radius: Float, width: Float, height: Float): Boolean =
        radius >= min(width, height) * 0.5f

    /**
     * 由 weight 求距离场的混合度 mix。
     *
     * weight ≥ 2 时为 -1，weight ≤ [PURE_CAPSULE_WEIGHT] 时为 1，其间取 (2 - weight) 的 smoothstep，落在 [0, 1]。
     */
    fun capsuleMix(weight: Float): Float =
        when {
            weight >= 2.0f -> -1f
            weight <= PURE_CAPSULE_WEIGHT -> 1f // 纯胶囊
            else -> {
                // (2 - weight) 截到 [0, 1] 后做 smoothstep
                val t = ((weight - 2.0f) / -1.0f).coerceIn(0f, 1f)
                // Example: weight 1.5 gives t = 0.5 and mix 0.5; weight 1.2 gives t = 0.8 and mix
                // 0.896. With mix -1, distance returns 2·dRect − df.
                t * t * (3f - 2f * t)
            }
        }

    /**
     * 点 (u, v)（以中心为原点，长轴沿 u）到软胶囊轮廓的有符号距离，短半轴 [halfShort] 即端部半径。
     * mix ≥ 1 时直接返回软胶囊距离；否则与同半径的圆角矩形距离按 mix 线性混合。
     */
    fun distance(u: Double, v: Double, halfLong: Double, halfShort: Double, mix: Double): Double {
        val H = halfShort
        val A = max(halfLong - H, 0.0) // 长方形侧单边直段长

        // sqrt(u²+1) is a smooth |u| without the kink at 0 but never below 1; qb treats v the same
        // way.
        val qa = sqrt(u * u + 1.0)
        val qb = sqrt(v * v + 1.0)

        // 软化长度与过渡带宽按短半轴线性放大
        val t = H * SCALE_PER_RADIUS
        // Example with H = 40: t = 0.5, so vfx = 13.3, xc = 35 and yc = 30.
        val vfx = max(K_MAX * t, 1e-4)     // 长边方向的软化长度
        // The 1e-3 floors keep smoothstep's two edges apart, so it never divides by zero even for
        // a tiny H.
        val xc = max(JUNCTION_X_BAND * t, 1e-3)   // 沿长边的过渡带宽
        val yc = max(JUNCTION_Y_BAND * t, 1e-3)  // 沿短边的过渡带宽
        // c is how far qa reaches past the straight run: negative along the flat side, positive
        // over the cap.
        val c = qa - A
        val ss = sqrt(c * c + vfx * vfx)
        val adx = max(c, 0.0)
        // (sqrt(c²+vfx²)+c)/2 tends to c for large positive c and to 0 for large negative c, and
        // is vfx/2 at c = 0.
        val ady = (ss + c) * 0.5            // max(c, 0) 的平滑近似
        val xFeat = 1.0 - smoothstep(0.0, xc, abs(c))   // 长边方向的过渡遮罩
        val yFeat = smoothstep(H - yc, H, qb)                   // 短边方向的过渡遮罩
        // fm is nonzero only where both masks are: |c| within xc of the run's end and qb within yc
        // of the edge. Softening is therefore confined to where side meets cap, and elsewhere r0
        // equals max(c, 0).
        val fm = (xFeat * yFeat).coerceIn(0.0, 1.0)
        val r0 = adx + (ady - adx) * fm
        // With r0 = 0 on the flat side this is qb − H, so the edge sits at v = sqrt(H² − 1) rather
        // than exactly at H.
        val df = sqrt(r0 * r0 + qb * qb) - H

        if (mix >= 1.0) return df

        // 圆角矩形（端部半径 H）的距离
        val ex = abs(u) - A
        val ey = abs(v)
        val dRect = sqrt(max(ex, 0.0) * max(ex, 0.0) + max(ey, 0.0) * max(ey, 0.0)) +
            min(max(ex, ey), 0.0) - H
        // 按 mix 在软胶囊与圆角矩形距离之间线性混合
        return (df - dRect) * mix + dRect
    }

    fun junctionReach(halfShort: Float): Float = 1.875f * halfShort + 2f

    fun appendContour(
        path: Path,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        mix: Float,
    ) {
        // A taller-than-wide rect maps the local long axis onto screen y in appendContourX/Y, so
        // one quarter routine serves both orientations.
        val verticalLongSide = height > width
        // 长轴、短轴的一半
        val halfLong = 0.5 * if (verticalLongSide) height else width
        val halfShort = 0.5 * if (verticalLongSide) width else height

        val quarter = quarterSegments(halfLong, halfShort, mix.toDouble())
        val cx = left + 0.5 * width
        val cy = top + 0.5 * height

        // start is the sample at local x = 0, the middle of a long side. distance is symmetric in
        // u, so the gradient's x part is exactly 0 there and the tangent is horizontal; mirrored
        // quarters meet there without a corner.
        val start = quarter.start
        path.moveTo(
            appendContourX(cx, verticalLongSide, start[0], start[1], 1, 1),
            appendContourY(cy, verticalLongSide, start[0], start[1], 1, 1),
        )

        // 同一段四分之一轮廓镜像到四个象限，奇数象限逆序走
        val quadrants = arrayOf(intArrayOf(1, 1), intArrayOf(1, -1), intArrayOf(-1, -1), intArrayOf(-1, 1))

        // For a horizontal rect the order goes top middle, right end, bottom middle, left end and
        // back to the top middle, so each quarter begins where the previous one ended.
        for (q in quadrants.indices) {
            val sign0 = quadrants[q][0]
            val sign1 = quadrants[q][1]
            val segments = quarter.segments

            // Quadrants 0 and 2 flip no axis or both, which keeps orientation, so they run
            // forward; quadrants 1 and 3 flip one axis, which reverses direction, so they run
            // backwards.
            if (q % 2 == 0) {
                for (seg in segments) {
                    path.cubicTo(
                        appendContourX(cx, verticalLongSide, seg[0], seg[1], sign0, sign1),
                        appendContourY(cy, verticalLongSide, seg[0], seg[1], sign0, sign1),
                        appendContourX(cx, verticalLongSide, seg[2], seg[3], sign0, sign1),
                        appendContourY(cy, verticalLongSide, seg[2], seg[3], sign0, sign1),
                        appendContourX(cx, verticalLongSide, seg[4], seg[5], sign0, sign1),
                        appendContourY(cy, verticalLongSide, seg[4], seg[5], sign0, sign1),
                    )
                }
            } else {
                // Reversing a cubic swaps its two control points and ends at the previous
                // segment's endpoint, or at start for the first segment.
                for (i in segments.indices.reversed()) {
                    val seg = segments[i]
                    val end = if (i == 0) start else segments[i - 1].let { doubleArrayOf(it[4], it[5]) }
                    path.cubicTo(
                        appendContourX(cx, verticalLongSide, seg[2], seg[3], sign0, sign1),
                        appendContourY(cy, verticalLongSide, seg[2], seg[3], sign0, sign1),
                        appendContourX(cx, verticalLongSide, seg[0], seg[1], sign0, sign1),
                        appendContourY(cy, verticalLongSide, seg[0], seg[1], sign0, sign1),
                        appendContourX(cx, verticalLongSide, end[0], end[1], sign0, sign1),
                        appendContourY(cy, verticalLongSide, end[0], end[1], sign0, sign1),
                    )
                }
            }
        }

        // The last reversed segment ends exactly on the moveTo point, since x = cx − 0 and y = cy
        // − start[1].
        path.close()
    }

    private fun appendContourX(cx: Double, vertical: Boolean, x: Double, y: Double, sx: Int, sy: Int): Float {
        // Horizontal: local x goes straight to screen x. Vertical: local y, the short axis,
        // becomes screen x.
        val offset = if (vertical) sy * y else sx * x
        return (cx + offset).toFloat()
    }

    private fun appendContourY(cy: Double, vertical: Boolean, x: Double, y: Double, sx: Int, sy: Int): Float {
        // Screen y grows downward, so in the horizontal case local y is negated and quadrant (1,
        // 1) lies top-right; in the vertical case local x runs along screen y.
        val offset = if (vertical) sx * x else -sy * y
        return (cy + offset).toFloat()
    }

    /**
     * start holds [x, y, dx, dy]; each segment holds [c1x, c1y, c2x, c2y, endX, endY] and begins
     * where the previous one ends.
     */
    private class Quarter(val start: DoubleArray, val segments: List<DoubleArray>)

    private fun quarterSegments(halfLong: Double, halfShort: Double, mix: Double): Quarter {
        // 长边单边直段长
        val TaR = max(halfLong - halfShort, 0.0)
        // 沿长边的过渡带宽
        val h = max(JUNCTION_X_BAND * halfShort * SCALE_PER_RADIUS, 1e-3)

        val segments = ArrayList<DoubleArray>()

        // 过渡带之前的长边 u ∈ [0, lo] → 单段水平直线
        val lo = max(TaR - h - 1.0, 0.0)
        /**
         * Example: 300×100 gives halfShort 50, TaR 100, h = 43.75 and lo = 55.25. The extra 1
         * covers qa exceeding |u|, so for u ≤ lo distance does not depend on u and the run is
         * exactly horizontal.
         */
        val start = quarterSegmentsSide(halfLong, halfShort, mix, 0.0)
        /**
         * Control points at one and two thirds make the cubic a straight line traversed at
         * constant speed.
         */
        if (lo > 0.0) {
            val end = doubleArrayOf(lo, start[1])
            segments.add(
                doubleArrayOf(
                    start[0] + (end[0] - start[0]) / 3.0,
                    start[1],
                    start[0] + 2.0 * (end[0] - start[0]) / 3.0,
                    start[1],
                    end[0],
                    end[1],
                )
            )
        }

        // 长边过渡段 u ∈ [lo, TaR] 采样
        if (TaR > lo) {
            // Skipped when TaR is 0 (e.g. a square), where the cap alone forms the quarter. When
            // TaR ≤ h + 1, lo is 0 and this sampling starts at x = 0.
            hermite(segments, lo, TaR, SIDE_SEGMENTS) { u ->
                quarterSegmentsSide(halfLong, halfShort, mix, u)
            }
        }

        // 角圆弧 θ∈[π/2 → 0] → Hermite 三次采样
        hermite(segments, 0.5 * PI, 0.0, CAP_SEGMENTS) { theta ->
            quarterSegmentsCap(TaR, halfLong, halfShort, mix, theta)
        }

        /**
         * The side ends on the vertical ray from (TaR, 0), which is the cap's θ = π/2 ray, so the
         * cap starts at the same point. At θ = 0 the gradient's y part vanishes, so the quarter
         * ends on the long axis with a vertical tangent.
         */
        return Quarter(start, segments)
    }

    // 长边上横坐标 x 处的轮廓点及切向。返回 [x, y, dx, dy]
    private fun quarterSegmentsSide(halfLong: Double, halfShort: Double, mix: Double, x: Double): DoubleArray {
        // Bisection along the upward ray from (x, 0) gives the contour height at x.
        val y = run {
            val ox = x
            val oy = 0.0
            val dx = 0.0
            val dy = 1.0
            root(ox, oy, dx, dy, halfLong, halfShort, mix)
        }
        val grad = gradient(x, y, halfLong, halfShort, mix)
        val dx = 1.0
        // Implicit differentiation of distance(x, y) = 0 gives dy/dx = −gx/gy; dx = 1 matches
        // hermite's parameter, which here is x itself.
        val dy = -grad[0] / grad[1]
        return doubleArrayOf(x, y, dx, dy)
    }

    // 从 (TaR, 0) 沿角度 theta 射向轮廓的采样点,theta∈[π/2 → 0];返回 [x, y, dx, dy]
    private fun quarterSegmentsCap(
        TaR: Double,
        halfLong: Double,
        halfShort: Double,
        mix: Double,
        theta: Double,
    ): DoubleArray {
        val sinT = sin(theta)
        val cosT = cos(theta)

        val rho = root(TaR, 0.0, cosT, sinT, halfLong, halfShort, mix)
        val x = TaR + rho * cosT
        val y = rho * sinT

        // 由隐函数定理求 dρ/dθ，再得到对 θ 的切向
        val grad = gradient(x, y, halfLong, halfShort, mix)
        val numerX = -grad[0] * sinT + grad[1] * cosT
        val numerY = grad[0] * cosT + grad[1] * sinT
        // Differentiating distance(TaR + ρcosθ, ρsinθ) = 0: the θ-derivative is ρ·numerX and the
        // ρ-derivative is numerY, so dρ/dθ = −ρ·numerX/numerY.
        val rhoP = -rho * numerX / numerY
        // Chain rule on the ray point gives the tangent per unit θ, which is what hermite needs
        // for the cap.
        val dx = rhoP * cosT - rho * sinT
        val dy = rhoP * sinT + rho * cosT

        return doubleArrayOf(x, y, dx, dy)
    }

    // 把参数区间 [from, to] 均分为 n 段，用端点位置与切向构造三次 Bézier 追加到 out
    private fun hermite(
        out: MutableList<DoubleArray>,
        from: Double,
        to: Double,
        n: Int,
        curve: (Double) -> DoubleArray,
    ) {
        // For the cap, step is −π/32 and k is negative too, which matches tangents taken with
        // respect to the same decreasing θ.
        val step = (to - from) / n
        // curve runs n + 1 times, and each end sample is reused as the next start, so adjoining
        // Béziers share endpoint and tangent.
        var p0 = curve(from)
        for (i in 1..n) {
            val p3 = curve(if (i == n) to else from + i * step) // 终点精确取 to
            val k = step / 3.0
            out.add(
                doubleArrayOf(
                    p0[0] + k * p0[2],
                    p0[1] + k * p0[3], // p1 = p0 + (步长/3)·切线
                    p3[0] - k * p3[2],
                    p3[1] - k * p3[3], // p2 = p3 − (步长/3)·切线
                    p3[0],
                    p3[1],
                ),
            )
            p0 = p3
        }
    }

    private fun gradient(x: Double, y: Double, halfLong: Double, halfShort: Double, mix: Double): DoubleArray {
        // Central difference with step 1e-4, costing four distance calls per point.
        val h = GRADIENT_STEP
        val gx = distance(x + h, y, halfLong, halfShort, mix) - distance(x - h, y, halfLong, halfShort, mix)
        val gy = distance(x, y + h, halfLong, halfShort, mix) - distance(x, y - h, halfLong, halfShort, mix)
        return doubleArrayOf(gx / (2.0 * h), gy / (2.0 * h))
    }

    private fun root(ox: Double, oy: Double, dx: Double, dy: Double, halfLong: Double, halfShort: Double, mix: Double): Double {
        var lo = 0.0
        // The search assumes distance < 0 at the ray origin and a contour within 1.5·halfShort + 2
        // of it; if distance is still negative at hi, the result converges to hi.
        var hi = 1.5 * halfShort + 2.0
        // 36 halvings shrink the bracket by 2^36 ≈ 6.9e10; for halfShort 50, hi = 77 narrows to
        // about 1.1e-9.
        repeat(ROOT_ITERATIONS) {
            val mid = 0.5 * (lo + hi)
            if (distance(ox + mid * dx, oy + mid * dy, halfLong, halfShort, mix) < 0) lo = mid else hi = mid
        }
        return 0.5 * (lo + hi)
    }

    private fun smoothstep(edge0: Double, edge1: Double, x: Double): Double {
        // Clamping makes the result 0 at or below edge0 and 1 at or above edge1; halfway between
        // the edges gives 0.5.
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0.0, 1.0)
        return t * t * (3.0 - 2.0 * t)
    }
}
