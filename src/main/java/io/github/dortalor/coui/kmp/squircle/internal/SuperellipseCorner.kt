package io.github.dortalor.coui.kmp.squircle.internal

import io.github.dortalor.coui.kmp.squircle.SquircleDefaults

/**
 * Parametric superellipse corner math.
 *
 * Produces a flat FloatArray of unit-square (px, py) pairs, with segments-per-half
 * subdivisions on each side of the curve's midpoint.
 */
internal object SuperellipseCorner {
    /**
     * Must equal 2 × SEGMENTS_PER_HALF, because unitQuarter sizes its array from SEGMENTS but
     * fills it from SEGMENTS_PER_HALF on each half.
     */
    const val SEGMENTS = 12
    /** Number of cubic Bezier segments generated on each half of the quarter curve. */
    const val SEGMENTS_PER_HALF: Int = 6

    fun clampWeight(weight: Float): Float = when {
        // NaN needs its own branch because coerceIn returns NaN unchanged.
        weight.isNaN() -> SquircleDefaults.Weight
        else -> weight.coerceIn(SquircleDefaults.WeightMin, SquircleDefaults.WeightMax)
    }

    /** Resolves the unspecified sentinel; explicit values are clamped. */
    fun resolveWeight(weight: Float, fullyRounded: Boolean): Float = when {
        // The sentinel is matched exactly before clamping, since clamping would turn it into an
        // ordinary weight.
        weight == SquircleDefaults.UnspecifiedWeight -> {
            if (fullyRounded) SquircleDefaults.CapsuleWeight else SquircleDefaults.DefaultG2Weight
        }
        else -> clampWeight(weight)
    }

    /** Keeps unspecified distinguishable for surfaces that have their own G2 default. */
    fun normalizeWeight(weight: Float): Float = when {
        weight == SquircleDefaults.UnspecifiedWeight -> weight
        else -> clampWeight(weight)
    }

    /** Maps a weight value to the superellipse exponent n, which is at least 2. */
    fun exponent(weight: Float): Float {
        val safeWeight = clampWeight(weight)
        // Every weight below 2 gives n = 2, which is a circular arc.
        return maxOf(safeWeight, 2f)
    }

    /**
     * Generates the unit-square quarter-curve control points: SEGMENTS cubic segments of
     * three (px, py) points each, ending at (1, 0). Coordinates are in [0,1] space.
     */
    fun unitQuarter(weight: Float): FloatArray {
        val n = exponent(weight).toDouble()
        // 72 floats: 12 segments × 3 points × 2 coordinates. The start point (0, 1) is implied and
        // not stored.
        val points = FloatArray(SEGMENTS * 6) // 6 segments x 2 sub-ranges x 6 floats
        var idx = 0
        // First half walks u from 0 to 2^(-1/n); the second half walks v back down over the same steps.
        val uEnd = Math.pow(2.0, -1.0 / n)
        val sub = SEGMENTS_PER_HALF
        val du = uEnd / sub
        for (i in 0 until sub) {
            val u0 = i * du
            val u1 = (i + 1) * du
            val v0 = lpComplement(u0, n)
            val v1 = lpComplement(u1, n)
            val dvdu0 = lpComplementSlope(u0, n)
            val dvdu1 = lpComplementSlope(u1, n)
            // Bezier handles: control points placed along the tangent at the segment endpoints.
            val h = du / 3.0
            points[idx++] = (u0 + h).toFloat()
            points[idx++] = (v0 + h * dvdu0).toFloat()
            points[idx++] = (u1 - h).toFloat()
            points[idx++] = (v1 - h * dvdu1).toFloat()
            points[idx++] = u1.toFloat()
            points[idx++] = v1.toFloat()
        }
        for (i in 0 until sub) {
            val v0 = (sub - i) * du
            val v1 = (sub - i - 1) * du
            val u0 = lpComplement(v0, n)
            val u1 = lpComplement(v1, n)
            // Slope taken with respect to v on this half
            val dvdu0 = lpComplementSlope(v0, n)
            val dvdu1 = lpComplementSlope(v1, n)
            // v decreases on this half, so the step is negative. Because the curve is symmetric in
            // u and v, du/dv uses the same slope function.
            val h = -du / 3.0
            points[idx++] = (u0 + h * dvdu0).toFloat()
            points[idx++] = (v0 + h).toFloat()
            points[idx++] = (u1 - h * dvdu1).toFloat()
            points[idx++] = (v1 - h).toFloat()
            points[idx++] = u1.toFloat()
            points[idx++] = v1.toFloat()
        }
        // Pin the last point to exactly (1, 0).
        points[points.lastIndex - 1] = 1f
        points[points.lastIndex] = 0f
        return points
    }

    fun effectiveRadius(radius: Float, width: Float, height: Float): Float {
        val halfMin = minOf(width, height) * 0.5f
        // The radius is capped at half the shorter side: 100×40 with radius 30 gives 20. NaN gives
        // 0, and negative sizes cap it at 0.
        return if (radius.isNaN()) 0f else radius.coerceIn(0f, maxOf(halfMin, 0f))
    }

    /**
     * The clamps keep pow's base non-negative, because a negative base with a fractional exponent
     * gives NaN.
     */
    private fun lpComplement(x: Double, n: Double): Double =
        Math.pow((1.0 - Math.pow(x.coerceAtLeast(0.0), n)).coerceAtLeast(0.0), 1.0 / n)

    /** d(v)/d(u) for the LP return curve, evaluated at u. */
    private fun lpComplementSlope(x: Double, n: Double): Double {
        // The slope is flat at x = 0. The 1e-12 floor keeps it finite where 1 - x^n approaches 0.
        if (x <= 0.0) return 0.0
        val denom = (1.0 - Math.pow(x, n)).coerceAtLeast(1e-12)
        return -Math.pow(x, n - 1.0) * Math.pow(denom, 1.0 / n - 1.0)
    }
}
