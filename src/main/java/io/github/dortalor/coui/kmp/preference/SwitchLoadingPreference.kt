/*
 * Renders a preference row that toggles a switch when any part of the row is clicked, with a
 * loading state that blocks toggling. The row click asks the caller for the opposite value and
 * arms a feedback flag. The switch itself has no handler and only shows `checked`. After each
 * composition, a side effect compares `checked` with the last value it saw and plays the switch
 * haptic once if a click armed it, so the haptic follows the value the caller commits rather than
 * the tap.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.Switch
import io.github.dortalor.coui.kmp.basic.SwitchColors
import io.github.dortalor.coui.kmp.basic.SwitchDefaults
import io.github.dortalor.coui.kmp.preference.internal.EndActionsSlot
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic

@Composable
fun SwitchLoadingPreference(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: @Composable RowScope.() -> Unit = {},
    bottomAction: (@Composable () -> Unit)? = null,
    switchColors: SwitchColors = SwitchDefaults.switchColors(),
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {
    // The State object stays the same across recompositions, while its value always holds the
    // newest callback.
    val currentOnCheckedChange = rememberUpdatedState(onCheckedChange)
    val couiHaptic = rememberCouiHaptic()
    // Seeded with the first `checked` value, so the first composition sees no change and plays no
    // haptic.
    val feedbackState = remember { SwitchLoadingPreferenceFeedback(lastChecked = checked) }

    // Play the switch haptic only when the checked state actually changes after a click armed it.
    SideEffect {
        // Example: `checked` false, click arms, caller sets true; next composition sees false !=
        // true, records true, plays once. Changes made without a click only update `lastChecked`.
        if (feedbackState.lastChecked != checked) {
            feedbackState.lastChecked = checked
            if (feedbackState.armed) {
                feedbackState.armed = false
                couiHaptic(CouiHapticEffect.Switch)
            }
        }
    }

    // Keyed on `checked` so the lambda always requests the negation of the current value.
    val handleClick = remember(enabled, isLoading, feedbackState, currentOnCheckedChange, checked) {
        {
            // Clicks while disabled or loading neither arm the haptic nor call back.
            if (enabled && !isLoading) {
                feedbackState.armed = true
                currentOnCheckedChange.value(!checked)
            }
        }
    }

    // The switch gets a null handler, so the row click is the only toggle path.
    BasicComponent(
        modifier = modifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startAction,
        onClick = handleClick,
        bottomAction = bottomAction,
        enabled = enabled,
        insideMargin = insideMargin,
        holdDownState = holdDownState,
        cardListPosition = cardListPosition,
        role = Role.Switch,
        endActions = {
            EndActionsSlot(endSpacing = 8.dp) { endActions() }
            Switch(
                checked = checked,
                onCheckedChange = null,
                colors = switchColors,
                enabled = enabled,
                isLoading = isLoading,
            )
        }
    )
}
