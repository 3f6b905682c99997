/*
 * Supplies default sizes, a pressed brightness factor and theme-based colors for the install/load
 * progress control. width and height map each InstallLoadStyle to dimensions, with the small width
 * also depending on locale. installLoadProgressColors builds an InstallLoadProgressColors from
 * COUITheme colors unless overridden.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object InstallLoadProgressDefaults {
    val smallWidth = 52.dp
    val smallForeignLanguageExtraWidth = 30.dp
    val smallHeight = 28.dp
    val largeWidth = 220.dp
    val largeHeight = 44.dp
    val circleSize = 33.dp
    val circleRadius = 15.dp
    val circleCornerRadius = 7.dp
    val textPadding = 6.dp
    /**
     * Below 1, so InstallLoadProgressColors.fillColor passes colors through scaleLightness rather
     * than returning them unchanged.
     */
    val pressedBrightness = 0.8f

    fun width(
        style: InstallLoadStyle,
        isChineseLocale: Boolean,
    ): Dp =
        when (style) {
            // Non-Chinese locales get extra room: 52 + 30 = 82 dp wide, versus 52 dp for Chinese.
            InstallLoadStyle.Small -> if (isChineseLocale) smallWidth else smallWidth + smallForeignLanguageExtraWidth
            InstallLoadStyle.Large -> largeWidth
            // Circle uses circleSize for both width and height, so it is always square.
            InstallLoadStyle.Circle -> circleSize
        }

    /**
     * Paired with width, which uses the same circleSize for Circle, giving a 33 by 33 dp control.
     */
    fun height(style: InstallLoadStyle): Dp =
        when (style) {
            InstallLoadStyle.Small -> smallHeight
            InstallLoadStyle.Large -> largeHeight
            InstallLoadStyle.Circle -> circleSize
        }

    @Composable
    fun installLoadProgressColors(
        progressColor: Color = COUITheme.colorScheme.primary,
        trackColor: Color = COUITheme.colorScheme.secondary,
        disabledColor: Color = COUITheme.colorScheme.secondaryVariant,
        contentColor: Color = COUITheme.colorScheme.primary,
        onProgressContentColor: Color = COUITheme.colorScheme.onPrimary,
    ): InstallLoadProgressColors =
        remember(progressColor, trackColor, disabledColor, contentColor, onProgressContentColor) {
            // Kept across recompositions and rebuilt only when one of the five color arguments
            // changes.
            InstallLoadProgressColors(
                progressColor = progressColor,
                trackColor = trackColor,
                disabledColor = disabledColor,
                contentColor = contentColor,
                onProgressContentColor = onProgressContentColor,
            )
        }
}
