/*
 * Holds gradient rectangle stroke parameters as arrays plus two scalars; as a plain class,
 * equality compares references, not contents.
 */
package io.github.dortalor.coui.kmp.effect

class GradientStrokeSpec(
    val rectLineSize: FloatArray,
    val rectLineColor: FloatArray,
    val rectLineNear: FloatArray,
    val rectLineFar: FloatArray,
    val rectLineAlpha: FloatArray,
    val rectLineFade: FloatArray,
    val rectLinePara1: Float,
    val rectLinePara2: Float,
)
