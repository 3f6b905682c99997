/*
 * Holds the colors of an install/load progress control and chooses a fill color from the enabled
 * flag and a brightness factor.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class InstallLoadProgressColors(
    val progressColor: Color,
    val trackColor: Color,
    val disabledColor: Color,
    val contentColor: Color,
    val onProgressContentColor: Color,
) {
    internal fun fillColor(
        color: Color,
        enabled: Boolean,
        brightness: Float,
    ): Color =
        when {
            // Disabled wins over brightness, so a pressed disabled control still shows
            // disabledColor.
            !enabled -> disabledColor
            // At 1 or above the color is returned as is; below it, e.g. 0.8, goes through
            // scaleLightness.
            brightness >= 1f -> color
            else -> color.scaleLightness(brightness)
        }
}
