package io.github.dortalor.coui.kmp.theme

/**
 * Color spec version used when generating color schemes.
 */
enum class ThemeColorSpec {
    /**
     * Spec2025 only takes effect for TonalSpot, Neutral, Vibrant and Expressive.
     */
    Spec2021,
    Spec2025
}
