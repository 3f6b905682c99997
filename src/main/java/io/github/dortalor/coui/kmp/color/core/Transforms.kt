/*
 * Converts Compose colours into OkLab, OkLch and HSV as plain float arrays. Each public function
 * first converts its input to sRGB. colorToOklch builds on colorToOkLab, and both hue results go
 * through the same wrap into 0 until 360 degrees.
 */
package io.github.dortalor.coui.kmp.color.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Colour space conversions on sRGB colours. Results are unscaled: OkLab as [L 0..1, a, b], OkLch as
 * [L 0..1, C, H degrees 0 until 360], HSV as [H degrees 0 until 360, S 0..1, V 0..1].
 */
object Transforms {
    fun colorToOkLab(color: Color): FloatArray {
        // Converting first lets colours defined in other colour spaces go through the same sRGB
        // math.
        val srgb = color.convert(ColorSpaces.Srgb)
        // The channels are made linear before the matrix, because the matrix works on linear
        // light.
        val r = srgbToLinear(srgb.red)
        val g = srgbToLinear(srgb.green)
        val b = srgbToLinear(srgb.blue)
        // Linear sRGB to LMS cone responses, then the cube root and the OkLab matrix.
        val l = cbrt(0.4122214708f * r + 0.5363325363f * g + 0.0514459929f * b)
        val m = cbrt(0.2119034982f * r + 0.6806995451f * g + 0.1073969566f * b)
        val s = cbrt(0.0883024619f * r + 0.2817188376f * g + 0.6299787005f * b)
        return floatArrayOf(
            0.2104542553f * l + 0.7936177850f * m - 0.0040720468f * s,
            1.9779984951f * l - 2.4285922050f * m + 0.4505937099f * s,
            0.0259040371f * l + 0.7827717662f * m - 0.8086757660f * s,
        )
    }

    fun colorToOklch(color: Color): FloatArray {
        // Chroma is the length of (a, b), and hue is its angle. For a grey, a and b are both 0,
        // and the hue comes out as 0.
        val (l, a, b) = colorToOkLab(color)
        return floatArrayOf(l, sqrt(a * a + b * b), degrees(atan2(b, a)))
    }

    fun colorToHsv(color: Color): FloatArray {
        val srgb = color.convert(ColorSpaces.Srgb)
        val r = srgb.red
        val g = srgb.green
        val b = srgb.blue
        val max = maxOf(r, g, b)
        val delta = max - minOf(r, g, b)
        // Ties go to red first. Magenta (1, 0, 1) takes the red branch: 60 × (0 − 1) = −60, which
        // wraps to 300.
        val hue = when {
            delta == 0f -> 0f
            max == r -> 60f * ((g - b) / delta)
            max == g -> 60f * ((b - r) / delta + 2f)
            else -> 60f * ((r - g) / delta + 4f)
        }
        // Black has max 0, so its saturation is set to 0 rather than divided by zero.
        val saturation = if (max == 0f) 0f else delta / max
        return floatArrayOf(normalizeDegrees(hue), saturation, max)
    }

    /**
     * Low values use the linear segment; higher ones use the 2.4 power curve.
     */
    private fun srgbToLinear(channel: Float): Float =
        if (channel <= 0.04045f) channel / 12.92f else ((channel + 0.055f) / 1.055f).pow(2.4f)

    private fun degrees(radians: Float): Float = normalizeDegrees(Math.toDegrees(radians.toDouble()).toFloat())

    /**
     * Kotlin's % keeps the sign, so a second modulo is needed: −60 gives −60 + 360 = 300, and 420
     * gives 60 + 360 = 420, then 60.
     */
    private fun normalizeDegrees(degrees: Float): Float = ((degrees % 360f) + 360f) % 360f
}
