package io.github.dortalor.coui.kmp.color.space

/**
 * A colour in HSV: hue in degrees (0 until 360), saturation and value in percent (0..100).
 */
data class Hsv(
    val h: Float,
    val s: Float,
    val v: Float,
)
