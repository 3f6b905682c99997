/*
 * Picks whether PercentWidthNode insets the child with padding or remeasures it at an exact width.
 */
package io.github.dortalor.coui.kmp.utils

enum class PercentWidthMode {
    Padding,
    Remeasure,
}
