/*
 * Enum selecting a chip tab material, either Default or NoBlur.
 */
package io.github.dortalor.coui.kmp.basic

enum class ChipTabMaterialType {
    Default,
    NoBlur,
}
