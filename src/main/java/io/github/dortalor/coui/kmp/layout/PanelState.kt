/*
 * Integer codes for four panel states, from expanded (0) to hidden (3).
 */
package io.github.dortalor.coui.kmp.layout

internal object PanelState {
    val expanded = 0
    val halfExpanded = 1
    val collapsed = 2
    val hidden = 3
}
