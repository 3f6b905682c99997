package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * Colors of a [Checkbox]: the filled box when checked or indeterminate, the ring when unchecked,
 * and the mark drawn on the box, each with a disabled counterpart.
 */
data class CheckboxColors(
    private val checkedBoxColor: Color,
    private val disabledCheckedBoxColor: Color,
    private val uncheckedRingColor: Color,
    private val disabledUncheckedRingColor: Color,
    private val checkmarkColor: Color,
    private val disabledCheckmarkColor: Color
) {
    internal fun boxColor(enabled: Boolean): Color =
        if (enabled) checkedBoxColor else disabledCheckedBoxColor

    internal fun ringColor(enabled: Boolean): Color =
        if (enabled) uncheckedRingColor else disabledUncheckedRingColor

    internal fun checkmarkColor(enabled: Boolean): Color =
        if (enabled) checkmarkColor else disabledCheckmarkColor
}
