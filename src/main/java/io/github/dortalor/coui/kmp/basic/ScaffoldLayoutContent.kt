/*
 * Identifies each kind of content a scaffold layout places, one entry per region.
 */
package io.github.dortalor.coui.kmp.basic

internal enum class ScaffoldLayoutContent {
    TopBar,
    BottomBar,
    Snackbar,
    FloatingToolbar,
    Fab,
    Popup,
    MainContent
}
