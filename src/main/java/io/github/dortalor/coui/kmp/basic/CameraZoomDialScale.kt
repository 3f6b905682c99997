/*
 * Maps zoom values onto a 0..1 dial position on a logarithmic scale and precomputes the ticks to
 * draw. The ticks are a 0.1× grid merged with the given stops. Each tick gets a position, a
 * dimming factor and flag bits in index-parallel arrays. Within the clamped range, positionOf and
 * valueAt invert each other, and spanDeg gives the angle of the whole range.
 */
package io.github.dortalor.coui.kmp.basic

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

internal class CameraZoomDialScale(stops: List<Float>) {
    val stopValues: FloatArray
    val minZoom: Float
    val maxZoom: Float

    private val logRange: Float
    val spanDeg: Float

    val stopPositions: FloatArray

    // 0.1× grid ∪ the declared quick stops, sorted.
    val count: Int
    val values: FloatArray
    val positions: FloatArray

    // Tick bit flags: 1 stop, 2 major, 4 at or above 15×, 8 and 16 derived from those.
    val flags: IntArray
    val dimming: FloatArray

    init {
        // ln needs positive ratios, so non-positive stops are dropped and duplicates removed
        // before the size check.
        val sorted = stops.filter { it > 0 }.distinct().sorted()
        require(sorted.size >= 2) { "CameraZoomDial needs at least two positive stops" }
        stopValues = sorted.toFloatArray()
        minZoom = sorted.first()
        maxZoom = sorted.last()
        logRange = ln(maxZoom / minZoom)

        // Ranges beyond 6× use 90° as reference angle, narrower ones 60°.
        val maxAngle = if (maxZoom > 6f) 90f else 60f
        // The range from the minimum up to 15× (or the maximum, if lower) covers the reference angle.
        val centerZoom = min(maxZoom, 15f)
        // Example: stops 0.6 to 20 give 90°, with centerZoom 15, so 90·ln(33.3)/ln(25) ≈ 98°. If
        // centerZoom is not above minZoom, ln(1) would divide by zero, so maxAngle is used as is.
        spanDeg = if (centerZoom > minZoom) logRange * maxAngle / ln(centerZoom / minZoom) else maxAngle

        stopPositions = FloatArray(sorted.size) { positionOf(sorted[it]) }

        // The ±0.001 absorbs float error at whole tenths; for example, min 0.6 and max 2 give
        // indices 6..20, which are 0.6, 0.7 … 2.0.
        val itemCount = (ceil(minZoom * 10 - 0.001f).toInt()..floor(maxZoom * 10 + 0.001f).toInt()).map { it / 10f }
        val merged = (itemCount + sorted).sorted()
        val aliased = ArrayList<Float>()
        for (value in merged) {
            // Values within 0.0001 collapse to the first one, so a stop equal to a grid value
            // appears once.
            if (aliased.isEmpty() || abs(aliased.last() - value) > 0.0001f) aliased += value
        }
        count = aliased.size
        values = aliased.toFloatArray()
        positions = FloatArray(count) { positionOf(values[it]) }

        val fadeStep = if (maxZoom > 5f && maxZoom > 15f) 0.5f / (maxZoom - 15f) else 0f
        // Dimming falls linearly from 1 at 15× to 0.5 at maxZoom; with max 20 the step is 0.1, so
        // 20× gives 0.5. Ranges up to 15× stay at 1.
        dimming = FloatArray(count) { i -> 1f - (values[i] - 15f).coerceAtLeast(0f) * fadeStep }

        flags = IntArray(count) { i ->
            val v = values[i]
            val tenth = (v * 10f).roundToInt()
            val onTenthGrid = abs(tenth / 10f - v) < 0.0001f
            val cardinal = sorted.any { abs(it - v) < 0.0001f }
            // Above 30× max, only 15×, multiples of 10× and multiples of 5× above 10× are major.
            val hundredth = maxZoom > 30f && (tenth == 150 || (onTenthGrid && tenth % 100 == 0) || (onTenthGrid && tenth > 100 && tenth % 50 == 0))
            val uniform = onTenthGrid && tenth % 10 == 0
            val major = cardinal || if (maxZoom > 30f) hundredth else uniform
            val highZoom = v >= 15f
            var bits = 0
            if (cardinal) bits = bits or 1
            if (major) bits = bits or 2
            if (highZoom) bits = bits or 4
            // Bit 8 marks majors and anything below 15×. Bit 16 marks non-major high-zoom ticks
            // plus the 15× tick itself.
            if (major || !highZoom) bits = bits or 8
            if (highZoom && (!major || tenth == 150)) bits = bits or 0x10
            bits
        }
    }

    /**
     * Only the lower end is clamped, so a zoom above maxZoom yields a position above 1.
     */
    fun positionOf(zoom: Float): Float = ln(zoom.coerceAtLeast(minZoom) / minZoom) / logRange

    fun valueAt(position: Float): Float {
        val raw = minZoom * (maxZoom / minZoom).pow(position.coerceIn(0f, 1f))
        // The result is rounded to four decimals.
        return (raw * 10_000f).roundToInt() / 10_000f
    }
}
