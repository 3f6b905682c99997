/*
 * Returns true only for positive values, so zero, negatives and NaN give false.
 */
package io.github.dortalor.coui.kmp.basic

internal suspend fun isRotatingSpinnerFrame(value: Float): Boolean {
    return value > 0f
}
