package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.RadioButton
import io.github.dortalor.coui.kmp.basic.RadioButtonColors
import io.github.dortalor.coui.kmp.basic.RadioButtonDefaults
import io.github.dortalor.coui.kmp.preference.internal.StartActionSlot

/**
 * A Preference with a [RadioButton]. Clicking this Preference will trigger [onClick].
 *
 * @param title The title of the Preference, usually a group of sort words.
 * @param selected Default selected state.
 * @param onClick Default click callback.
 * @param modifier The modifier to be applied to the Preference.
 * @param titleColor The color of the title.
 * @param summary The summary of the Preference, below the [title].
 * @param summaryColor The color of the summary.
 * @param radioButtonColors The color of the [RadioButton].
 * @param startAction Start action(A widget). Usually be an [Icon] or [Image].
 * @param endActions End actions(Any number of widgets). Usually be an [Icon], [Image] or [Switch].
 * @param radioButtonLocation Where the [RadioButton] will be placed. [RadioButtonLocation.Start] places it before [startAction], [RadioButtonLocation.End] places it after [endActions].
 * @param bottomAction Bottom action(only one. But it's easy to workaround with [Column] or [Row], etc.). show below the title and summary.
 * @param insideMargin Space between text and the boundary of the Preference.
 * @param cardListPosition The position of the item in the list for styling.
 * @param holdDownState The pressed state of the component.
 * @param enabled If the Preference will be clicked or not.
 */
@Composable
fun RadioButtonPreference(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    radioButtonColors: RadioButtonColors = RadioButtonDefaults.radioButtonColors(),
    startAction: @Composable (() -> Unit)? = null,
    endActions: @Composable (RowScope.() -> Unit)? = null,
    radioButtonLocation: RadioButtonLocation = RadioButtonLocation.Start,
    bottomAction: @Composable (() -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {
    // Lets the remembered onClickAction below read the latest onClick without being rebuilt each
    // time the caller passes a new lambda.
    val currentOnClick = rememberUpdatedState(onClick)
    // The start slot is null only when the radio button sits at the end and no startAction is
    // given, so BasicComponent then receives no start content at all.
    val startActionNullable: (@Composable () -> Unit)? = if (
        radioButtonLocation == RadioButtonLocation.Start ||
        startAction != null
    ) {
        {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                if (radioButtonLocation == RadioButtonLocation.Start) {
                    RadioButtonPreferenceStartAction(
                        selected = selected,
                        enabled = enabled,
                        radioButtonColors = radioButtonColors
                    )
                }
                if (startAction != null) {
                    // Same non-filling weight as the end actions, and vertically centred against
                    // the radio button.
                    StartActionSlot(
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .weight(1f, false),
                        endSpacing = 5.dp,
                        content = startAction,
                    )
                }
            }
        }
    } else null

    // Unlike the start slot this lambda is never null. With RadioButtonLocation.Start and no
    // endActions it emits nothing.
    val endActionsNullable: (@Composable RowScope.() -> Unit) = {
        if (endActions != null) {
            // weight(1f, false) lets the end actions shrink to leave room for the title without
            // forcing them to fill the row.
            Row(
                modifier = Modifier
                    .padding(end = 8.dp)
                    .align(Alignment.CenterVertically)
                    .weight(1f, false),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                endActions()
            }
        }
        if (radioButtonLocation == RadioButtonLocation.End) {
            RadioButtonPreferenceEndAction(
                selected = selected,
                enabled = enabled,
                radioButtonColors = radioButtonColors
            )
        }
    }

    // Keyed on the State holder rather than onClick itself, so the lambda stays the same across
    // recompositions and still calls the newest onClick through currentOnClick.value. A disabled
    // preference ignores clicks here as well.
    val onClickAction = remember(currentOnClick, enabled) {
        {
            if (enabled) currentOnClick.value()
        }
    }

    BasicComponent(
        modifier = modifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startActionNullable,
        endActions = endActionsNullable,
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = onClickAction,
        role = Role.RadioButton,
        holdDownState = holdDownState,
        enabled = enabled
    )
}

@Composable
private fun RadioButtonPreferenceStartAction(
    selected: Boolean,
    enabled: Boolean,
    radioButtonColors: RadioButtonColors,
) {
    // No click handler is passed here. Clicks go through onClickAction on BasicComponent, which
    // carries Role.RadioButton for the whole preference.
    RadioButton(
        selected = selected,
        onClick = null,
        modifier = Modifier
            .padding(end = 5.dp),
        colors = radioButtonColors,
        enabled = enabled,
    )
}

@Composable
private fun RadioButtonPreferenceEndAction(
    selected: Boolean,
    enabled: Boolean,
    radioButtonColors: RadioButtonColors,
) {
    // No end padding, since this is the last element of the end slot.
    RadioButton(selected = selected, onClick = null, colors = radioButtonColors, enabled = enabled)
}
