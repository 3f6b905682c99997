/*
 * An immutable holder of five values that callers read directly; it has no behavior.
 */
package io.github.dortalor.coui.kmp.basic

internal class LetterLimitLevel(
    val dotLevel: Int,
    val dotSize: Int,
    val showLetterSize: Int,
    val limitHeight: Float,
    val replenishIndex: Int,
)
