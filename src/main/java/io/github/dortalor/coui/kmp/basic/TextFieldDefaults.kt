/*
 * Holds default sizes, text style and colours for the text field. Some values are fixed constants,
 * and some are chosen by TextFieldMode: inner margin, minimum height and text style. Colours
 * default to entries of the COUITheme colour scheme and are remembered as one TextFieldColors
 * object, so callers get a stable instance while every input stays the same.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Default values for [TextField].
 */
object TextFieldDefaults {

    val CornerRadius: Dp = 10.dp

    val InsideMargin: DpSize = DpSize(16.dp, 12.dp)

    val LineInsideMargin: DpSize = DpSize(0.dp, 15.dp)

    val NoneInsideMargin: DpSize = DpSize(0.dp, 9.dp)

    val MinHeight: Dp = 62.dp

    internal val LineLabelPaddingTop: Dp = 10.dp

    internal val LineLabelPaddingMiddle: Dp = 5.dp

    internal val LabelCutoutPadding: Dp = 4.dp

    val CounterFontSize = 10.sp

    internal val BorderWidth: Dp = 1.dp

    internal val UnfocusedBorderWidth: Dp = (0.33).dp

    internal val LabelFontSizeFloating = 10.sp

    internal val ShakeAmplitude: Dp = 5.33.dp

    internal val CounterPadding: Dp = 8.dp

    internal val PasswordButtonPaddingStart: Dp = 2.dp

    internal val RectButtonEndPadding: Dp = 10.dp

    internal val ClearButtonVisualSize: Dp = 22.dp

    internal val PasswordIconSize: Dp = 28.dp

    /**
     * The when covers every TextFieldMode: Rectangle gives DpSize(16.dp, 12.dp), Line gives (0.dp,
     * 15.dp) and None gives (0.dp, 9.dp).
     */
    fun insideMargin(mode: TextFieldMode): DpSize = when (mode) {
        TextFieldMode.Rectangle -> InsideMargin
        TextFieldMode.Line -> LineInsideMargin
        TextFieldMode.None -> NoneInsideMargin
    }

    /**
     * None gets 0.dp, meaning no minimum height; Rectangle and Line both use 62.dp.
     */
    fun minHeight(mode: TextFieldMode): Dp = if (mode == TextFieldMode.None) 0.dp else MinHeight

    @Composable
    fun textStyle(mode: TextFieldMode): TextStyle {
        // The base style is read from the theme on every call. Keying remember on base and mode
        // means the bold copy is made again only when either one changes.
        val base = COUITheme.textStyles.bodyXL
        return remember(base, mode) {
            // Only Rectangle switches to bold; Line and None return the theme style unchanged.
            if (mode == TextFieldMode.Rectangle) {
                base.copy(fontWeight = FontWeight.Bold)
            } else {
                base
            }
        }
    }

    /**
     * Every parameter defaults to a theme colour, and any of them can be overridden. Remember is
     * keyed on all ten, so changing any single colour builds a new TextFieldColors, while
     * unchanged inputs return the same instance.
     */
    @Composable
    fun textFieldColors(
        labelColor: Color = COUITheme.colorScheme.labelSecondary,
        borderColor: Color = COUITheme.colorScheme.primary,
        unfocusedBorderColor: Color = COUITheme.colorScheme.divider,
        errorColor: Color = COUITheme.colorScheme.errorTextBg,
        counterColor: Color = COUITheme.colorScheme.labelTertiary,
        counterErrorColor: Color = COUITheme.colorScheme.error,
        iconColor: Color = COUITheme.colorScheme.labelSecondary,
        disabledIconColor: Color = COUITheme.colorScheme.quarternaryNeutral,
        disabledTextColor: Color = COUITheme.colorScheme.disabledNeutral,
        disabledBorderColor: Color = COUITheme.colorScheme.disabledTextFieldBorder
    ): TextFieldColors = remember(
        labelColor, borderColor, unfocusedBorderColor, errorColor,
        counterColor, counterErrorColor,
        iconColor, disabledIconColor, disabledTextColor, disabledBorderColor
    ) {
        TextFieldColors(
            labelColor = labelColor,
            borderColor = borderColor,
            unfocusedBorderColor = unfocusedBorderColor,
            errorColor = errorColor,
            counterColor = counterColor,
            counterErrorColor = counterErrorColor,
            iconColor = iconColor,
            disabledIconColor = disabledIconColor,
            disabledTextColor = disabledTextColor,
            disabledBorderColor = disabledBorderColor
        )
    }
}
