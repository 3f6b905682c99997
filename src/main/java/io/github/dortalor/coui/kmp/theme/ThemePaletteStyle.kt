package io.github.dortalor.coui.kmp.theme

/**
 * Palette styles used to generate color schemes.
 */
enum class ThemePaletteStyle {
    /**
     * Adding a value requires a new branch in the exhaustive when in colorsFromSeed.
     */
    TonalSpot,
    Neutral,
    Vibrant,
    Expressive,
    Rainbow,
    FruitSalad,
    Monochrome,
    Fidelity,
    Content
}
