package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

/**
 * Colors used by the number stepper to indicate different states.
 */
data class StepperColors internal constructor(
    val buttonColor: Color,
    val contentColor: Color,
    val disabledContentColor: Color
) {
    /**
     * Only the content color depends on enabled; buttonColor is unaffected by this state.
     */
    internal fun contentColor(enabled: Boolean): Color = if (enabled) contentColor else disabledContentColor
}
