/*
 * Holds a nullable day and a separate nullable fading day.
 */
package io.github.dortalor.coui.kmp.basic

internal class SelectionHolder(
    var day: Int?
) {
    var fadingDay: Int? = null
}
