/*
 * Lists the indicator's size and text-layout variants.
 */
package io.github.dortalor.coui.kmp.basic

enum class CompProgressIndicatorType {
    Large,
    Small,
    SmallWithTextHorizontal,
    LargeWithTextVertical,
    SmallWithTextVertical
}
