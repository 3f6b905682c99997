/*
 * The four blend modes a MaterialBlurSpec can pair with its blend colour.
 */
package io.github.dortalor.coui.kmp.effect

enum class MaterialBlurBlendMode {
    Overlay,
    ColorDodge,
    GlowOverlay,
    GlowColorDodge,
}
