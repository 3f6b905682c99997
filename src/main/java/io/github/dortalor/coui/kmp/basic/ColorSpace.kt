package io.github.dortalor.coui.kmp.basic

/**
 * Four colour models; the three OK-prefixed ones are Oklab based.
 */
enum class ColorSpace {
    /** HSV 圆锥模型 */
    HSV,

    /** Oklab 圆柱模型 */
    OKHSV,

    /** Oklab 立方体模型 */
    OKLAB,

    /** Oklch 圆柱模型 */
    OKLCH,
}
