/*
 * Holds a rounded rectangle's edges, corner radius and a weight, and blends two of them field by
 * field, so fraction 0 gives this and 1 gives end.
 */
package io.github.dortalor.coui.kmp.basic

internal data class MaskGeometry(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val radius: Float,
    val weight: Float
) {
    /**
     * Fraction is not clamped, so 1.5 with left going from 0 to 10 gives 15.
     */
    fun lerp(end: MaskGeometry, fraction: Float): MaskGeometry = MaskGeometry(
        (end.left - left) * fraction + left,
        (end.top - top) * fraction + top,
        (end.right - right) * fraction + right,
        (end.bottom - bottom) * fraction + bottom,
        (end.radius - radius) * fraction + radius,
        (end.weight - weight) * fraction + weight
    )
}
