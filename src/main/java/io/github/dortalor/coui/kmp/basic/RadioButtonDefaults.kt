/*
 * Default size, ring widths and theme-based colours for RadioButton. The colour factory reads the
 * theme's colour scheme and remembers the result on its four colours.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object RadioButtonDefaults {
    /**
     * Canvas edge length and the two stroke widths that the button blends between.
     */
    val Size: Dp = 20.dp
    val RingWidth: Dp = 1.5.dp
    val SelectedRingWidth: Dp = 6.dp

    /**
     * Returns the same RadioButtonColors instance while all four colours stay equal, so
     * recomposition does not build a new one.
     */
    @Composable
    fun radioButtonColors(
        selectedColor: Color = COUITheme.colorScheme.primary,
        disabledSelectedColor: Color = COUITheme.colorScheme.disable,
        unselectedColor: Color = COUITheme.colorScheme.labelTertiary,
        disabledUnselectedColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): RadioButtonColors = remember(selectedColor, disabledSelectedColor, unselectedColor, disabledUnselectedColor) {
        RadioButtonColors(
            selectedColor = selectedColor,
            disabledSelectedColor = disabledSelectedColor,
            unselectedColor = unselectedColor,
            disabledUnselectedColor = disabledUnselectedColor
        )
    }
}
