/*
 * Declares a module-internal enum of four sides: above, below, left, right.
 */
package io.github.dortalor.coui.kmp.basic

/**
 * 气泡相对锚点展开的一侧。
 */
internal enum class TooltipSide {
    Above,
    Below,
    Left,
    Right,
}
