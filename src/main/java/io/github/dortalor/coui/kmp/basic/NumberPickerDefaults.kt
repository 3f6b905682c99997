package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object NumberPickerDefaults {
    /**
     * The smallest Int, so it only collides with a value range starting at Int.MIN_VALUE.
     */
    val IgnoredValue: Int = Int.MIN_VALUE
    val MinWidth: Dp = 80.dp
    val PickersMaxWidth: Dp = 640.dp
    val ItemHeight: Dp = 45.dp
    val SelectedTextSize: Dp = 20.dp
    val UnselectedTextSize: Dp = 16.dp
    val UnitTextSize: Dp = 14.dp
    val LongPressStepInterval: Long = 300L

    /**
     * Remembered per color pair, so recompositions reuse one NumberPickerColors until either color
     * changes.
     */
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
