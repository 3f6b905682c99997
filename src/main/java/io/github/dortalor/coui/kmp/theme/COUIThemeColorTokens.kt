/*
 * Holds the colors for one mode, one per UI role. `COUIThemeColor` keeps a light and a dark
 * instance and fills both from a seed.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.ui.graphics.Color

data class COUIThemeColorTokens(
    val primary: Color,
    val containerTheme: Color,
    val containerThemeHalftone: Color,
    val secondary: Color,
    val disable: Color,
    val focus: Color,
    val focusOutline: Color,
    val labelTheme: Color,
    val primaryText: Color,
    val primaryTextOnPopup: Color,
    val textColorHighlight: Color,
)
