package io.github.dortalor.coui.kmp.color.space

/**
 * A colour in OkLch: lightness in percent (0..100), chroma scaled so that 0.4 reads 100, hue in
 * degrees (0 until 360).
 */
data class OkLch(
    val l: Float,
    val c: Float,
    val h: Float,
)
