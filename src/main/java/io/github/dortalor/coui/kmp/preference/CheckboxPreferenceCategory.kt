/*
 * Draws a category header row whose trailing content is a tri-state checkbox, while
 * PreferenceCategoryRow handles the title, title color and margins. The checkbox keeps no state of
 * its own: a click reports the requested next state through onStateChange, so the caller must pass
 * that value back in as state for the box to change.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.state.ToggleableState

import io.github.dortalor.coui.kmp.basic.Checkbox
import io.github.dortalor.coui.kmp.basic.CheckboxColors
import io.github.dortalor.coui.kmp.basic.CheckboxDefaults
import io.github.dortalor.coui.kmp.preference.internal.PreferenceCategoryRow

/**
 * The titleColor and insideMargin defaults are computed from titleType and marginStartType, so
 * changing those types also changes the color and margins unless they are passed explicitly.
 */
@Composable
fun CheckboxPreferenceCategory(
    title: String,
    state: ToggleableState,
    onStateChange: (ToggleableState) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    titleType: PreferenceCategoryTitleType = PreferenceCategoryTitleType.Small,
    marginStartType: PreferenceCategoryMarginStartType = PreferenceCategoryMarginStartType.Large,
    titleColor: Color = CheckboxPreferenceCategoryDefaults.titleColor(titleType),
    checkboxColors: CheckboxColors = CheckboxDefaults.checkboxColors(),
    insideMargin: PaddingValues = CheckboxPreferenceCategoryDefaults.insideMargin(marginStartType),
) {
    // The onClick lambda can outlive a recomposition, so reading these updated-state holders gives
    // it the latest callback and state instead of the ones captured when it was first created.
    val currentOnStateChange by rememberUpdatedState(onStateChange)
    val currentState by rememberUpdatedState(state)
    PreferenceCategoryRow(
        title = title, titleColor = titleColor, insideMargin = insideMargin, modifier = modifier,
        titleType = titleType
    ) {
        Checkbox(
            state = state,
            onClick = {
                // Any state other than On (Off or Indeterminate) toggles to On
                val nextState = if (currentState == ToggleableState.On) ToggleableState.Off else ToggleableState.On
                currentOnStateChange(nextState)
            },
            modifier = Modifier.padding(vertical = CheckboxPreferenceCategoryDefaults.CheckboxVerticalPadding),
            colors = checkboxColors,
            enabled = enabled
        )
    }
}
