/*
 * Pairs an hour and a minute, with no range check on either.
 */
package io.github.dortalor.coui.kmp.basic

data class TimeValue(
    val hour: Int,
    val minute: Int
)
