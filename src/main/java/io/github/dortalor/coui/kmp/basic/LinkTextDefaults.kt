/*
 * Builds default link colors from the theme and turns them into TextLinkStyles, remembering each
 * result so recomposition reuses it until its keys change.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import io.github.dortalor.coui.kmp.theme.COUITheme

object LinkTextDefaults {
    @Composable
    fun linkTextColors(
        color: Color = COUITheme.colorScheme.primary,
        pressedColor: Color = color.copy(alpha = color.alpha * PRESSED_ALPHA),
        disabledColor: Color = COUITheme.colorScheme.outline,
    ): LinkTextColors = remember(color, pressedColor, disabledColor) {
        // pressedColor defaults to color with its alpha multiplied by 0.3, so an opaque primary
        // becomes alpha 0.3.
        LinkTextColors(
            color = color,
            pressedColor = pressedColor,
            disabledColor = disabledColor,
        )
    }

    /**
     * 将 [LinkTextColors] 包装为 [TextLinkStyles]。
     */
    @Composable
    fun linkStyles(colors: LinkTextColors = linkTextColors()): TextLinkStyles =
        remember(colors.color, colors.pressedColor) {
            // disabledColor is not among the keys and is not placed in these styles; only the
            // default and pressed colors are used.
            TextLinkStyles(
                style = SpanStyle(colors.color),
                pressedStyle = SpanStyle(colors.pressedColor),
            )
        }

    /** 按下时的透明度乘数。 */
    private const val PRESSED_ALPHA = 0.3f
}
