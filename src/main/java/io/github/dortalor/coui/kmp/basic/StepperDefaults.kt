/*
 * Default bounds, sizes, repeat timing, text style and colours for a stepper. The bounds and
 * dimensions are fixed values. The text style and colours read the current theme, so they can only
 * be called from composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object StepperDefaults {
    val minValue: Int = 0
    /**
     * Together with minValue this gives a default range of 0 to 999, which is at most three
     * digits.
     */
    val maxValue: Int = 999

    /** Gap between each button and the value. */
    val spacing: Dp = 8.dp
    val buttonSize: Dp = 28.dp
    val glyphSize: Dp = 12.dp
    val glyphStrokeWidth: Dp = 1.5.dp

    /** The value is never narrower than this, whatever the digits. */
    val indicatorMinWidth: Dp = 24.dp

    /** Time between steps while a button is held. */
    val repeatIntervalMillis: Long = 100L

    @Composable
    fun textStyle(): TextStyle = COUITheme.textStyles.bodyL.copy(fontWeight = FontWeight.Medium)

    /**
     * Each colour defaults to a theme colour. Because remember is keyed on all three colours, the
     * same StepperColors instance comes back on every recomposition until one of them changes.
     */
    @Composable
    fun stepperColors(
        buttonColor: Color = COUITheme.colorScheme.secondaryButton,
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): StepperColors = remember(buttonColor, contentColor, disabledContentColor) {
        StepperColors(
            buttonColor = buttonColor,
            contentColor = contentColor,
            disabledContentColor = disabledContentColor
        )
    }
}
