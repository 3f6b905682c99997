/*
 * Supplies the default sizes for the camera top menu and its option panel, and a composable
 * factory for CameraTopMenuColors. The size values are fixed constants. The factory takes every
 * color as an optional argument and returns a remembered object.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object CameraTopMenuDefaults {
    val ItemSize = 32.dp
    val IconSize = 20.dp
    val HorizontalMargin = 14.dp
    val MiddleSpacing = 10.dp
    val CornerRadius = 32.dp
    val BlurRadius = 80.dp

    val PanelCornerRadius = 24.dp
    val PanelPaddingStart = 24.dp
    val PanelPaddingEnd = 12.dp
    val PanelPaddingVertical = 12.dp
    val PanelRowHeight = 38.dp
    val TitleWidth = 48.dp
    /**
     * A fractional width, thinner than one dp.
     */
    val PanelBorderWidth = 0.67f.dp
    /**
     * Stored as a Dp value rather than in sp.
     */
    val TextSize = 12.dp
    val OptionPaddingHorizontal = 4.dp

    /**
     * remember is keyed on all eight arguments, so recompositions get the same instance until any
     * color argument changes; it must be called from composition.
     */
    @Composable
    fun cameraTopMenuColors(
        containerColor: Color = Color(0x7F000000),
        panelContainerColor: Color = Color(0xFF141414),
        panelBorderColor: Color = Color(0x1AFFFFFF),
        blurMixColor: Color = Color(0.15f, 0.15f, 0.15f, 0.6f),
        blurBlendColor: Color = Color(0.65f, 0.65f, 0.65f, 0.4f),
        titleColor: Color = Color(0x88FFFFFF),
        optionColor: Color = Color.White,
        selectedOptionColor: Color = Color(0xFFFB822A),
    ): CameraTopMenuColors = remember(
        containerColor,
        panelContainerColor,
        panelBorderColor,
        blurMixColor,
        blurBlendColor,
        titleColor,
        optionColor,
        selectedOptionColor,
    ) {
        // This runs only when a key changes; each argument goes into the field with the same name.
        CameraTopMenuColors(
            containerColor = containerColor,
            panelContainerColor = panelContainerColor,
            panelBorderColor = panelBorderColor,
            blurMixColor = blurMixColor,
            blurBlendColor = blurBlendColor,
            titleColor = titleColor,
            optionColor = optionColor,
            selectedOptionColor = selectedOptionColor,
        )
    }
}
