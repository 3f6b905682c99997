package io.github.dortalor.coui.kmp.color.space

/**
 * A colour in OkLab: lightness in percent (0..100), a and b scaled so that ±0.4 reads ±100.
 */
data class OkLab(
    val l: Float,
    val a: Float,
    val b: Float,
)
