package io.github.dortalor.coui.kmp.layout

/**
 * Plain Int constants rather than an enum; each state has a distinct value from 0 to 3.
 */
internal object PanelState {
    val Expanded = 0
    val HalfExpanded = 1
    val Collapsed = 2
    val Hidden = 3
}
