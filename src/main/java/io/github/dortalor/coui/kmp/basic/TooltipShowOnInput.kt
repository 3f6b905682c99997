/*
 * Asks for a tooltip show at user-input priority, for both the hover and long-press paths.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.MutatePriority

internal suspend fun showTooltipOnInput(state: TooltipState) {
    state.show(MutatePriority.UserInput)
}
