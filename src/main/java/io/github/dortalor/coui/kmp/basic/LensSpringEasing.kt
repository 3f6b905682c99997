/*
 * Maps an animation fraction through one minus a damped spring released at rest, then divides by
 * its value at 1, so the curve starts at 0 and ends at 1.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Easing
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

/** 弹簧缓动：`response` 为周期（秒），阻尼比取 `1 - bounce`；结果按 t = 1 处的值归一化。 */
internal class LensSpringEasing(response: Double, bounce: Double) : Easing {
    /**
     * A zero response falls back to 1, giving omega = 2π.
     */
    private val omega = 2 * PI / (response.takeIf { it != 0.0 } ?: 1.0)
    private val zeta = (1.0 - bounce).takeIf { it > 0.0 } ?: 1.15 // 阻尼比不为正时改用过阻尼
    private val wd = if (zeta < 1) omega * sqrt(1 - zeta * zeta) else 0.0
    /**
     * Example: bounce 0.5 and response 1 give zeta 0.5, omega ≈ 6.28, wd ≈ 5.44 and a ≈ 0.58.
     */
    private val a = if (zeta < 1) (zeta * omega) / wd else if (zeta == 1.0) omega else zeta * omega
    /**
     * This must stay declared after omega, zeta, wd and a, because raw reads them while the object
     * is being initialized.
     */
    private val end = raw(1.0).takeIf { it != 0.0 && !it.isNaN() } ?: 1.0

    private fun raw(t: Double): Double {
        val e = exp(-zeta * omega * t)
        val v = when {
            zeta < 1 -> e * (cos(wd * t) + a * sin(wd * t))
            zeta == 1.0 -> e * (1 + a * t)
            else -> {
                val k = omega * sqrt(zeta * zeta - 1)
                e / k * (k * cosh(k * t) + zeta * omega * sinh(k * t))
            }
        }
        return 1 - v
    }

    override fun transform(fraction: Float): Float {
        val t = fraction.coerceAtLeast(0f).toDouble()
        return (raw(t) / end).toFloat()
    }
}
