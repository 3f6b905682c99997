/*
 * Holds inner shadow fade parameters as arrays plus fade-in and fade-out scalars; as a plain
 * class, equality compares references only.
 */
package io.github.dortalor.coui.kmp.effect

class InnerShadowSpec(
    val fadeSize: FloatArray,
    val fadeColor: FloatArray,
    val fadeAlpha: FloatArray,
    val fadeOffset: FloatArray,
    val fadeScale: FloatArray,
    val fadeIn: Float,
    val fadeInPara1: Float,
    val fadeInPara2: Float,
    val fadeOut: Float,
    val fadeOutPara1: Float,
    val fadeOutPara2: Float,
)
