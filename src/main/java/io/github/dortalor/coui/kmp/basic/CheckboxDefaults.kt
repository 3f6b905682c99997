/*
 * Supplies the default size of a Checkbox and its default colors, which are taken from the COUI
 * theme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object CheckboxDefaults {
    val Size: Dp = 24.dp

    /**
     * Every default color comes from COUITheme's color scheme, and both mark colors default to
     * onPrimary. The result is remembered against all six colors, so the same CheckboxColors
     * instance is returned until one of them changes.
     */
    @Composable
    fun checkboxColors(
        checkedBoxColor: Color = COUITheme.colorScheme.primary,
        disabledCheckedBoxColor: Color = COUITheme.colorScheme.disable,
        uncheckedRingColor: Color = COUITheme.colorScheme.labelTertiary,
        disabledUncheckedRingColor: Color = COUITheme.colorScheme.disabledNeutral,
        checkmarkColor: Color = COUITheme.colorScheme.onPrimary,
        disabledCheckmarkColor: Color = COUITheme.colorScheme.onPrimary,
    ): CheckboxColors = remember(
        checkedBoxColor,
        disabledCheckedBoxColor,
        uncheckedRingColor,
        disabledUncheckedRingColor,
        checkmarkColor,
        disabledCheckmarkColor
    ) {
        CheckboxColors(
            checkedBoxColor = checkedBoxColor,
            disabledCheckedBoxColor = disabledCheckedBoxColor,
            uncheckedRingColor = uncheckedRingColor,
            disabledUncheckedRingColor = disabledUncheckedRingColor,
            checkmarkColor = checkmarkColor,
            disabledCheckmarkColor = disabledCheckmarkColor
        )
    }
}
