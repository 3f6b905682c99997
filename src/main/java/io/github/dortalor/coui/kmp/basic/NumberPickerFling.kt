/*
 * Pairs a fling distance with a duration in milliseconds.
 */
package io.github.dortalor.coui.kmp.basic

data class NumberPickerFling(val distance: Float, val durationMillis: Int)
