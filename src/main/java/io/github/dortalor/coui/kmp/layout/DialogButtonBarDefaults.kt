/*
 * Holds the shared spacing, sizing and color defaults for dialog button bars. Each color factory
 * is a composable whose default arguments read COUITheme.colorScheme. It wraps its four colors in
 * a TextButtonColors that is remembered on all four values, so one instance is reused until any
 * color changes. The material variants choose a fixed fill depending on whether the theme is dark.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.TextButtonColors
import io.github.dortalor.coui.kmp.theme.COUITheme

object DialogButtonBarDefaults {
    /** 底部按钮水平内边距 */
    val buttonHorizontalPadding = 12.dp
    /** 第一个/最后一个按钮的 edge padding */
    val cellPaddingEdge = 16.dp
    /** 中间按钮的 edge padding */
    val cellPaddingCentral = 4.dp
    /** 按钮区域顶部 padding */
    val cellPaddingTop = 4.dp
    /** 按钮区域底部 padding */
    val cellPaddingBottom = 16.dp

    /** 堆叠按钮的最小高度 */
    val stackedButtonMinHeight = 44.dp
    /** 堆叠按钮（多行文字）的最小高度 */
    val stackedButtonMinHeightMultiline = 56.dp

    /** 按钮文字最大行数 */
    val labelMaxLines = 2

    /**
     * Enabled and disabled fills are both dialogButton, so a disabled button keeps its background
     * and only its text color changes.
     */
    @Composable
    fun buttonColors(
        color: Color = COUITheme.colorScheme.dialogButton,
        disabledColor: Color = COUITheme.colorScheme.dialogButton,
        textColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledTextColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): TextButtonColors = remember(color, disabledColor, textColor, disabledTextColor) {
        // Arguments are passed by position in the order fill, disabled fill, text, disabled text,
        // so the parameter order must match TextButtonColors.
        TextButtonColors(color, disabledColor, textColor, disabledTextColor)
    }

    /**
     * When the theme flips between light and dark, the default fill changes, which changes a
     * remember key and rebuilds the colors.
     */
    @Composable
    fun materialButtonColors(
        color: Color = if (isDarkTheme()) materialFillDark else materialFillLight,
        disabledColor: Color = COUITheme.colorScheme.dialogButton,
        textColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledTextColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): TextButtonColors = remember(color, disabledColor, textColor, disabledTextColor) {
        TextButtonColors(color, disabledColor, textColor, disabledTextColor)
    }

    /**
     * Uses error as the text color, and the same error color at 0.3 alpha when disabled.
     */
    @Composable
    fun materialNeutralButtonColors(
        color: Color = if (isDarkTheme()) materialFillDark else materialFillLight,
        disabledColor: Color = COUITheme.colorScheme.dialogButton,
        textColor: Color = COUITheme.colorScheme.error,
        disabledTextColor: Color = COUITheme.colorScheme.error.copy(alpha = 0.3f),
    ): TextButtonColors = remember(color, disabledColor, textColor, disabledTextColor) {
        TextButtonColors(color, disabledColor, textColor, disabledTextColor)
    }

    /**
     * The disabled fill switches from primary to disable.
     */
    @Composable
    fun recommendedButtonColors(
        color: Color = COUITheme.colorScheme.primary,
        disabledColor: Color = COUITheme.colorScheme.disable,
        textColor: Color = COUITheme.colorScheme.onPrimary,
        disabledTextColor: Color = COUITheme.colorScheme.disabledOnPrimaryButton,
    ): TextButtonColors = remember(color, disabledColor, textColor, disabledTextColor) {
        TextButtonColors(color, disabledColor, textColor, disabledTextColor)
    }

    /**
     * Same text colors as materialNeutralButtonColors, but with the theme's dialogButton fill.
     */
    @Composable
    fun neutralButtonColors(
        color: Color = COUITheme.colorScheme.dialogButton,
        disabledColor: Color = COUITheme.colorScheme.dialogButton,
        textColor: Color = COUITheme.colorScheme.error,
        disabledTextColor: Color = COUITheme.colorScheme.error.copy(alpha = 0.3f),
    ): TextButtonColors = remember(color, disabledColor, textColor, disabledTextColor) {
        TextButtonColors(color, disabledColor, textColor, disabledTextColor)
    }

    /**
     * Used only by the material defaults to choose between the two fixed fills.
     */
    @Composable
    private fun isDarkTheme(): Boolean = COUITheme.colorScheme.isDark()

    /**
     * Fixed colors that do not come from the color scheme.
     */
    private val materialFillLight = Color(0xA6FFFFFF)
    private val materialFillDark = Color(0x33FFFFFF)
}
