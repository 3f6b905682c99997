/*
 * Fixed sizes, a timing value and a sentinel for a number picker, plus a composable that builds
 * its text color pair. The defaults for that pair read the current COUITheme color scheme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object NumberPickerDefaults {
    val ignoredValue: Int = Int.MIN_VALUE
    val minWidth: Dp = 80.dp
    val pickersMaxWidth: Dp = 640.dp
    val itemHeight: Dp = 45.dp
    val selectedTextSize: Dp = 20.dp
    val unselectedTextSize: Dp = 16.dp
    val unitTextSize: Dp = 14.dp
    val longPressStepInterval: Long = 300L

    @Composable
    fun colors(
        selectedTextColor: Color = COUITheme.colorScheme.labelPrimary,
        unselectedTextColor: Color = COUITheme.colorScheme.labelTertiary,
    ): NumberPickerColors = remember(selectedTextColor, unselectedTextColor) {
        NumberPickerColors(
            selectedTextColor = selectedTextColor,
            unselectedTextColor = unselectedTextColor,
        )
    }
}
