package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object InstallLoadProgressDefaults {
    val SmallWidth = 52.dp
    val SmallForeignLanguageExtraWidth = 30.dp
    val SmallHeight = 28.dp
    val LargeWidth = 220.dp
    val LargeHeight = 44.dp
    val CircleSize = 33.dp
    val CircleRadius = 15.dp
    val CircleCornerRadius = 7.dp
    val TextPadding = 6.dp
    /**
     * Kept below 1 so fillColor passes the color through scaleLightness instead of returning it
     * unchanged.
     */
    val PressedBrightness = 0.8f

    fun width(
        style: InstallLoadStyle,
        isChineseLocale: Boolean,
    ): Dp =
        when (style) {
            // Non-Chinese locales get 30dp more for longer text, so 52 + 30 = 82dp wide.
            InstallLoadStyle.Small -> if (isChineseLocale) SmallWidth else SmallWidth + SmallForeignLanguageExtraWidth
            InstallLoadStyle.Large -> LargeWidth
            // Circle uses CircleSize for both width and height, so it is always square.
            InstallLoadStyle.Circle -> CircleSize
        }

    fun height(style: InstallLoadStyle): Dp =
        when (style) {
            InstallLoadStyle.Small -> SmallHeight
            InstallLoadStyle.Large -> LargeHeight
            InstallLoadStyle.Circle -> CircleSize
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
            InstallLoadProgressColors(
                progressColor = progressColor,
                trackColor = trackColor,
                disabledColor = disabledColor,
                contentColor = contentColor,
                onProgressContentColor = onProgressContentColor,
            )
        }
}
