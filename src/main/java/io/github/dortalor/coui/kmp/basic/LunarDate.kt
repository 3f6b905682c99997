/*
 * Lunar year, 1-based month and day; isLeapMonth marks the repeated month.
 */
package io.github.dortalor.coui.kmp.basic

data class LunarDate(
    val year: Int,
    val month: Int,
    val day: Int,
    val isLeapMonth: Boolean = false,
)
