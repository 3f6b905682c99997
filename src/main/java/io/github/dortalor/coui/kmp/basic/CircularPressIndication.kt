package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Indication
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import io.github.dortalor.coui.kmp.theme.COUITheme

internal const val RippleStartRadiusFraction = 0.6f

internal const val RippleFadeInDurationMillis = 75
internal const val RippleGrowDurationMillis = 225
internal const val RippleFadeOutDurationMillis = 150

/**
 * The indication is rebuilt whenever the radius or any of the three colors changes. The colors
 * default to the current theme's press, hover and focus colors.
 */
@Composable
fun rememberCircularPressIndication(
    radius: Dp,
    color: Color = COUITheme.colorScheme.press,
    hoverColor: Color = COUITheme.colorScheme.hover,
    focusColor: Color = COUITheme.colorScheme.focus,
): Indication = remember(radius, color, hoverColor, focusColor) {
    CircularPressIndication(radius, color, hoverColor, focusColor)
}
