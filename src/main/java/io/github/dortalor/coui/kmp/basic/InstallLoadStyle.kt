/*
 * Selects among three shapes of the install/load control, each sized differently.
 */
package io.github.dortalor.coui.kmp.basic

enum class InstallLoadStyle {
    Small,
    Large,
    Circle,
}
