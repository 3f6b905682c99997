/*
 * Supplies default sizes, paddings, text styles and colour sets for buttons drawn with COUITheme.
 * Fixed dimensions are plain values, while text styles, colours and the large width are composable
 * functions because they read the theme or the current window inside composition. Each colour
 * function wraps its four arguments in remember, keyed on all four, so the same ButtonColors or
 * TextButtonColors instance survives recomposition until any input colour changes. The arguments
 * are passed by position, so a constructor's parameter order must match the order written here.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUILayoutGrid

object ButtonDefaults {
    val minWidth = 132.dp
    val minHeight = 44.dp
    /**
     * Dp.Unspecified is a sentinel that holds no usable size, so it has to be checked with
     * isSpecified or compared before any arithmetic.
     */
    val cornerRadius = Dp.Unspecified

    /**
     * 按钮的内部边距
     * */
    val insideMargin = PaddingValues(horizontal = 12.dp, vertical = 8.dp)

    /**
     * Compact variant: 52 by 28 dp instead of 132 by 44, with vertical padding halved from 8 dp to
     * 4 dp.
     */
    val MinWidthSmall = 52.dp
    val MinHeightSmall = 28.dp
    val CornerRadiusSmall = Dp.Unspecified
    val insideMarginSmall = PaddingValues(horizontal = 12.dp, vertical = 4.dp)

    @Composable
    fun textStyleSmall(): TextStyle {
        // copy keeps every other attribute of the theme's buttonL style and overrides only the
        // size.
        return COUITheme.textStyles.buttonL.copy(
            fontSize = 14.sp
        )
    }

    val MediumWidth = 152.dp
    val LargeWidth = 174.dp
    val SingleLargeWidth = 296.dp
    /**
     * This is a window-width threshold read by largeWidth, not a button width.
     */
    val SingleLargeWindowWidth = 360.dp

    /**
     * Recomputes whenever the window size in LocalWindowInfo changes. Any tier other than Small
     * gives 174 dp. On the Small tier a 400 dp wide window gives 296 dp, while a 320 dp window
     * gives Dp.Unspecified, because it is below 360.
     */
    @Composable
    fun largeWidth(): Dp {
        val windowDpSize = LocalWindowInfo.current.containerDpSize
        // The tier is derived from both width and height, but only the Small result changes the
        // outcome.
        val layoutTier = COUILayoutGrid.screenTier(windowDpSize.width, windowDpSize.height)
        val isXs = layoutTier == COUILayoutGrid.ScreenTier.Small

        if (!isXs) return LargeWidth

        // On small screens, only windows wide enough get the single large width
        return if (windowDpSize.width >= SingleLargeWindowWidth) SingleLargeWidth else Dp.Unspecified
    }

    /**
     * Zero leaves description buttons with no minimum width, so they size to their content and
     * padding.
     */
    val minWidthDesc = 0.dp
    val insideMarginDesc = PaddingValues(horizontal = 12.dp, vertical = 4.dp)

    @Composable
    fun textStyleDesc(): TextStyle {
        return COUITheme.textStyles.buttonL
    }

    /**
     * This is the secondary line under textStyleDesc: the same buttonL style shrunk to 10 sp.
     */
    @Composable
    fun textStyleDescSub(): TextStyle {
        return COUITheme.textStyles.buttonL.copy(
            fontSize = 10.sp
        )
    }

    /**
     * Defaults form the secondary-button look. Defaults read from the theme change whenever the
     * theme changes, which changes the remember keys and yields a new instance.
     */
    @Composable
    fun buttonColors(
        color: Color = COUITheme.colorScheme.secondaryButton,
        disabledColor: Color = COUITheme.colorScheme.disabledSecondaryButton,
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledOnSecondaryButton,
    ): ButtonColors {
        return remember(color, disabledColor, contentColor, disabledContentColor) {
            ButtonColors(
                color,
                disabledColor,
                contentColor,
                disabledContentColor,
            )
        }
    }

    /**
     * The disabled background uses the theme's general disable colour rather than a
     * button-specific one.
     */
    @Composable
    fun buttonColorsPrimary(
        color: Color = COUITheme.colorScheme.primary,
        disabledColor: Color = COUITheme.colorScheme.disable,
        contentColor: Color = COUITheme.colorScheme.onPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledOnPrimaryButton,
    ): ButtonColors {
        return remember(color, disabledColor, contentColor, disabledContentColor) {
            ButtonColors(
                color,
                disabledColor,
                contentColor,
                disabledContentColor,
            )
        }
    }

    /**
     * Enabled and disabled backgrounds are the same colour, so only the content colour shows the
     * disabled state.
     */
    @Composable
    fun buttonColorsTransparent(
        color: Color = COUITheme.colorScheme.transparentButton,
        disabledColor: Color = COUITheme.colorScheme.transparentButton,
        contentColor: Color = COUITheme.colorScheme.onTransparentButton,
        disabledContentColor: Color = COUITheme.colorScheme.disabledOnTransparentButton,
    ): ButtonColors {
        return remember(color, disabledColor, contentColor, disabledContentColor) {
            ButtonColors(
                color,
                disabledColor,
                contentColor,
                disabledContentColor,
            )
        }
    }

    /**
     * Mirrors buttonColors with the same theme defaults, but names the foreground colours as text
     * colours and builds TextButtonColors.
     */
    @Composable
    fun textButtonColors(
        color: Color = COUITheme.colorScheme.secondaryButton,
        disabledColor: Color = COUITheme.colorScheme.disabledSecondaryButton,
        textColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledTextColor: Color = COUITheme.colorScheme.disabledOnSecondaryButton,
    ): TextButtonColors {
        return remember(color, disabledColor, textColor, disabledTextColor) {
            TextButtonColors(
                color,
                disabledColor,
                textColor,
                disabledTextColor,
            )
        }
    }

    @Composable
    fun textButtonColorsPrimary(
        color: Color = COUITheme.colorScheme.primary,
        disabledColor: Color = COUITheme.colorScheme.disable,
        textColor: Color = COUITheme.colorScheme.onPrimary,
        disabledTextColor: Color = COUITheme.colorScheme.disabledOnPrimaryButton,
    ): TextButtonColors {
        return remember(color, disabledColor, textColor, disabledTextColor) {
            TextButtonColors(
                color,
                disabledColor,
                textColor,
                disabledTextColor,
            )
        }
    }

    @Composable
    fun textButtonColorsTransparent(
        color: Color = COUITheme.colorScheme.transparentButton,
        disabledColor: Color = COUITheme.colorScheme.transparentButton,
        textColor: Color = COUITheme.colorScheme.onTransparentButton,
        disabledTextColor: Color = COUITheme.colorScheme.disabledOnTransparentButton,
    ): TextButtonColors {
        return remember(color, disabledColor, textColor, disabledTextColor) {
            TextButtonColors(
                color,
                disabledColor,
                textColor,
                disabledTextColor,
            )
        }
    }

    /**
     * The background is fully transparent in both states, so only the text colour, primary or
     * disable, shows the button and its state.
     */
    @Composable
    fun textButtonColorsBorderless(
        color: Color = Color.Transparent,
        disabledColor: Color = Color.Transparent,
        textColor: Color = COUITheme.colorScheme.primary,
        disabledTextColor: Color = COUITheme.colorScheme.disable,
    ): TextButtonColors {
        return remember(color, disabledColor, textColor, disabledTextColor) {
            TextButtonColors(
                color,
                disabledColor,
                textColor,
                disabledTextColor,
            )
        }
    }
}
