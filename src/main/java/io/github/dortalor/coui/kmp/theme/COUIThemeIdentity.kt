/*
 * Names six selectable theme color identities, with no colors attached to them here.
 */
package io.github.dortalor.coui.kmp.theme

enum class COUIThemeIdentity {
    Green,
    Red,
    Yellow,
    Blue,
    Orange,
    SkyBlue,
}
