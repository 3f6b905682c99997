/*
 * Builds a light and a dark set of theme color tokens from one or two seed colors, and
 * `tokens(dark)` returns the set for the current mode. `fromColor` sends each seed through
 * `singleTokens`. That helper makes the seed fully opaque and uses it directly for most roles. It
 * derives the remaining roles by passing it to `withAlpha` with a level chosen by the dark flag.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.ui.graphics.Color

data class COUIThemeColor(
    val light: COUIThemeColorTokens,
    val dark: COUIThemeColorTokens,
) {
    fun tokens(dark: Boolean): COUIThemeColorTokens = if (dark) this.dark else light

    companion object {
        /**
         * If `darkColor` is omitted, both modes start from the same seed, and only the `withAlpha`
         * levels differ between them.
         */
        fun fromColor(
            color: Color,
            darkColor: Color = color,
        ): COUIThemeColor {
            return COUIThemeColor(
                light = singleTokens(color, dark = false),
                dark = singleTokens(darkColor, dark = true),
            )
        }

        private fun singleTokens(
            color: Color,
            dark: Boolean,
        ): COUIThemeColorTokens {
            // The seed's alpha is discarded here, so `Color.Red.copy(alpha = 0.5f)` gives exactly
            // the same tokens as opaque red.
            val base = color.copy(alpha = 1f)
            val primary = base
            val halftone = withAlpha(base, if (dark) 77 else 38)
            return COUIThemeColorTokens(
                primary = primary,
                containerTheme = base,
                containerThemeHalftone = halftone,
                secondary = halftone,
                disable = withAlpha(base, 77),
                focus = withAlpha(base, if (dark) 51 else 31),
                focusOutline = withAlpha(base, 102),
                labelTheme = base,
                primaryText = base,
                primaryTextOnPopup = base,
                textColorHighlight = withAlpha(base, 76),
            )
        }
    }
}
