/*
 * Lists four checkbox shape transitions, each with its fixed duration in milliseconds.
 */
package io.github.dortalor.coui.kmp.basic

internal enum class CheckboxShapeAvd(val durationMillis: Int) {
    UnselectedToSelected(200),
    SelectedToUnselected(317),
    UnselectedToPart(200),
    PartToUnselected(200),
}
