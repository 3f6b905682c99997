/*
 * Chooses following the system, forced light or forced dark, each in a plain and a Monet variant.
 */
package io.github.dortalor.coui.kmp.theme

enum class ColorSchemeMode {
    System,
    Light,
    Dark,
    MonetSystem,
    MonetLight,
    MonetDark,
}
