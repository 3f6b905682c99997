/*
 * Lists a Default overlay set and five numbered alternatives, with no behavior of their own.
 */
package io.github.dortalor.coui.kmp.theme

enum class COUIThemeOverlaySet {
    Default,
    First,
    Second,
    Third,
    Fourth,
    Fifth,
}
