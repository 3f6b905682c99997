/*
 * Holds tuning constants and stateless math for touch-driven stretching and release. While
 * dragging, rubberBand damps offsets and deformScale turns a drag vector into x/y scales, capped
 * by the size-based limit from deformMaxScale. On release, handUpSpring picks response and bounce
 * from the element's area, the handUp helpers derive start values, and spring builds the Compose
 * SpringSpec.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

public object TouchMotion {

    public val deadZonePx: Float = 5f

    public val DeformMaxScale: Float = 1.2f

    private val K1: Int = 350000
    private val K2: Int = 15
    private val KMinArea: Float = 38416f
    private val KMinScale: Float = 1.03f

    public val maxStretchDistance: Dp = 28.dp

    public val rubberCurveRatio: Float = 0.05f

    public val maxDeformRubberDistance: Dp = 150.dp

    public val DeformRubberCurveRatio: Float = 0.55f

    public val dragSpringResponse: Float = 0.15f
    public val dragSpringBounce: Float = 0.15f

    public val HandUpSpringResponse: Float = 0.42f
    public val HandUpSpringBounce: Float = 0.65f

    public val HandUpLargeAreaSpringResponse: Float = 0.45f
    public val HandUpLargeAreaSpringBounce: Float = 0.65f

    public val HandUpMaxInitialVelocity: Float = 1000f

    public val HandUpSmallAreaRefWidthDp: Float = 56f
    public val HandUpLargeAreaRefWidthDp: Float = 100f

    private val HandUpAreaEasing: CubicBezierEasing = CubicBezierEasing(0.55026454f, 0f, 0.8915344f, 0.18783069f)

    public val velocityScale: Float = 0.3f

    public val deformRestEpsilon: Float = 0.002f

    public val rubberMinimumVisibleChange: Float = 0.5f

    public val deformMinimumVisibleChange: Float = 0.0005f

    /** Damped offset that approaches [maxDistance] asymptotically as |offset| grows. */
    public fun rubberBand(offset: Float, curveRatio: Float, maxDistance: Float): Float {
        if (maxDistance <= 0f) return 0f
        // Example: offset 100, curveRatio 0.05 and maxDistance 28 give 100*0.05/28 ≈ 0.179, so (1
        // - 1/1.179) * 28 ≈ 4.24, with the offset's sign kept.
        return (1f - 1f / (abs(offset) * curveRatio / maxDistance + 1f)) * maxDistance * sign(offset)
    }

    /** Inverse of [rubberBand]: recovers the raw offset from a damped result. */
    public fun inverseRubberBand(result: Float, curveRatio: Float, maxDistance: Float): Float {
        if (maxDistance <= 0f) return result
        val magnitude = abs(result)
        // Damped values never reach maxDistance, so inputs at or beyond it are clamped before the
        // division.
        if (magnitude >= maxDistance) return sign(result) * maxDistance
        val remaining = maxDistance - magnitude
        if (curveRatio <= 0f || remaining <= 0f) return result
        // Solves r = (1 - 1/(x*c/m + 1)) * m for x; the example above gives 28*4.24/(0.05*23.76) ≈
        // 100.
        return maxDistance * magnitude / (curveRatio * remaining) * sign(result)
    }

    /** Larger and more elongated elements get a smaller maximum deform scale. */
    public fun deformMaxScale(width: Float, height: Float): Float {
        // Area is truncated to Int; at or below KMinArea, or with a zero side, the full
        // DeformMaxScale applies.
        val area = (width * height).toInt()
        val longSide = max(width, height)
        val shortSide = min(width, height)
        if (area <= KMinArea || shortSide == 0f) return DeformMaxScale
        // Decay grows with log area and aspect ratio, capped at 1: 392x196 gives 0.35*ln 2 + 0.015
        // ≈ 0.258, so 0.17*0.742 + 1.03 ≈ 1.156.
        val decay = min(
            K1 / 1e6 * ln(area.toDouble() / KMinArea) + K2 / 1000.0 * (longSide / shortSide - 1f),
            1.0,
        )
        return max((DeformMaxScale - KMinScale) * (1.0 - decay).toFloat() + KMinScale, KMinScale)
    }

    /** Blends the per-axis scales geometrically, weighted by the share of movement along each axis. */
    public fun deformScale(dx: Float, dy: Float, maxDeformDistance: Float, maxScale: Float): Pair<Float, Float> {
        val ax = abs(dx)
        val ay = abs(dy)
        val horizontal = directionScale(ax, maxDeformDistance, maxScale, true)
        val vertical = directionScale(ay, maxDeformDistance, maxScale, false)
        val total = ax + ay
        return when {
            total <= 0f -> 1f to 1f
            ay <= 0f -> horizontal
            ax <= 0f -> vertical
            else -> {
                // Because each single-axis pair is a stretch and its reciprocal, blending the logs
                // keeps the product of the two returned scales at 1.
                val wx = ax / total
                val wy = ay / total
                exp(ln(horizontal.first) * wx + ln(vertical.first) * wy) to
                    exp(ln(horizontal.second) * wx + ln(vertical.second) * wy)
            }
        }
    }

    private fun directionScale(distance: Float, maxDistance: Float, maxScale: Float, alongX: Boolean): Pair<Float, Float> {
        if (distance <= 0f || maxDistance <= 0f) return 1f to 1f
        // Since rubberBand stays below maxDistance, stretch rises from 1 toward maxScale but never
        // reaches it.
        val stretch = rubberBand(distance, DeformRubberCurveRatio, maxDistance) / maxDistance * (maxScale - 1f) + 1f
        val squeeze = if (stretch > 0f) 1f / stretch else 1f
        return if (alongX) stretch to squeeze else squeeze to stretch
    }

    /**
     * Inverts directionScale's stretch, returning the raw drag distance that would produce this
     * scale on one axis.
     */
    public fun deformEffectiveDistance(scale: Float, maxDeformDistance: Float, maxScale: Float): Float {
        if (scale == 1f) return 0f
        val range = maxScale - 1f
        if (range <= 0f) return 1f
        if (maxDeformDistance <= 0f) return 0f
        return inverseRubberBand(
            min((scale - 1f) / range, 1f) * maxDeformDistance,
            DeformRubberCurveRatio,
            maxDeformDistance,
        )
    }

    /** Interpolates response and bounce between the small- and large-area springs by element area. */
    public fun handUpSpring(width: Float, height: Float, density: Float): Pair<Float, Float> {
        val area = width * height
        if (area <= 0f) return HandUpSpringResponse to HandUpSpringBounce
        val small = HandUpSmallAreaRefWidthDp * density
        val large = HandUpLargeAreaRefWidthDp * density
        // Area is placed between the squared small and large reference widths in pixels; at
        // density 1 that is 3136 to 10000, and areas outside that range get the pure small or
        // large spring.
        val t = HandUpAreaEasing.transform(
            ((area - small * small) / (large * large - small * small)).coerceIn(0f, 1f),
        )
        return (HandUpSpringResponse + (HandUpLargeAreaSpringResponse - HandUpSpringResponse) * t) to
            (HandUpSpringBounce + (HandUpLargeAreaSpringBounce - HandUpSpringBounce) * t)
    }

    public fun handUpInitialVelocity(velocity: Float, totalDistance: Float, rest: Float): Float {
        if (totalDistance <= 0f) return 0f
        // Velocity is scaled by rest/totalDistance and clamped to ±HandUpMaxInitialVelocity.
        return (velocity / totalDistance * rest).coerceIn(-HandUpMaxInitialVelocity, HandUpMaxInitialVelocity)
    }

    public fun handUpBounce(initialVelocity: Float, springBounce: Float): Float {
        val fromVelocity = min(abs(initialVelocity) / HandUpMaxInitialVelocity, 1f)
        // Takes the larger of the velocity fraction and |bounce|, capped at 1: velocity 500 with
        // bounce 0.65 gives 0.65.
        return min(max(fromVelocity, abs(springBounce.coerceIn(-1f, 1f))), 1f)
    }

    /** Converts a response/bounce pair into a Compose spring. */
    public fun spring(response: Float, bounce: Float, visibilityThreshold: Float): SpringSpec<Float> {
        // Stiffness is omega squared for unit mass: response 0.15 gives omega ≈ 41.9 and stiffness
        // ≈ 1755, while bounce 0.15 gives damping 0.85.
        val omega = (2 * PI).toFloat() / response
        return androidx.compose.animation.core.spring(
            dampingRatio = (1f - bounce).coerceAtLeast(0f),
            stiffness = omega * omega,
            visibilityThreshold = visibilityThreshold,
        )
    }
}
