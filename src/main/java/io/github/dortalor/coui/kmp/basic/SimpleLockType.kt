/*
 * Lists two lock variants, each paired with its count, four or six.
 */
package io.github.dortalor.coui.kmp.basic

enum class SimpleLockType(
    val count: Int,
) {
    Four(4),
    Six(6),
}
