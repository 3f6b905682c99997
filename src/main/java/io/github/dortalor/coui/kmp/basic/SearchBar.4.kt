package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.search

// Helpers of the input field: state readers for its callbacks and the inner
// button press flag, and the composable that draws the leading search icon.

// ============================================================================
// Input Field
// ============================================================================

private fun inputFieldOnQueryChange(
    currentOnQueryChange: State<(String) -> Unit>,
): (String) -> Unit {
    // Reading through the delegate takes the State's value once, here, so callers get the listener
    // current at this call and must call again after the State changes.
    val curListener by currentOnQueryChange
    return curListener
}

private fun inputFieldOnSearch(currentOnSearch: State<(String) -> Unit>): (String) -> Unit {
    val curListener by currentOnSearch
    return curListener
}

private fun inputFieldOnExpandedChange(
    currentOnExpandedChange: State<(Boolean) -> Unit>,
): (Boolean) -> Unit {
    val curListener by currentOnExpandedChange
    return curListener
}

private fun inputFieldInnerButtonPressed(currentInnerButtonPressed: MutableState<Boolean>) =
    currentInnerButtonPressed.value

internal fun setInputFieldInnerButtonPressed(
    currentInnerButtonPressed: MutableState<Boolean>, value: Boolean
) {
    // Writing the value notifies snapshot readers, so composables that read this flag are
    // recomposed.
    currentInnerButtonPressed.value = value
}

@Composable
internal fun InputFieldLeadingIcon(
    iconExpand: SearchBarIconExpand?,
    enabled: Boolean,
    colors: SearchBarColors,
) {
    // A null contentDescription marks the icon as decorative for accessibility services.
    Icon(
        imageVector = COUIIcons.Basic.search,
        contentDescription = null,
        modifier = Modifier
            .padding(
                start = if (iconExpand == null) {
                    SearchBarDefaults.leadingIconStartPadding
                } else {
                    SearchBarDefaults.iconExpandLeadingIconStartPadding
                },
                end = SearchBarDefaults.leadingIconEndPadding
            ),
        tint = if (enabled) colors.iconColor else colors.disabledIconColor,
    )
}
