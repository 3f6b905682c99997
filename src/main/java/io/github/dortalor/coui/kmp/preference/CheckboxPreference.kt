/*
 * Draws a preference row whose whole surface toggles a checkbox. BasicComponent lays out the title
 * and summary, takes the click and carries the Checkbox role, while the checkbox itself goes in
 * the start or end slot with no click handler of its own. Tapping the row calls onCheckedChange
 * with the negated checked value, but only while enabled. Touch-down plays the Switch haptic. The
 * caller owns checked and must pass the new value back for the box to change.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.Checkbox
import io.github.dortalor.coui.kmp.basic.CheckboxColors
import io.github.dortalor.coui.kmp.basic.CheckboxDefaults
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.preference.internal.StartActionSlot
import io.github.dortalor.coui.kmp.preference.internal.onTouchDown
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic

/** Checkbox 偏好项组件。*/
@Composable
fun CheckboxPreference(
    title: String,
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    checkboxColors: CheckboxColors = CheckboxDefaults.checkboxColors(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    checkboxLocation: CheckboxLocation = CheckboxLocation.End,
    bottomAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {
    // rememberUpdatedState lets the onClick lambda call the newest callback even though
    // BasicComponent may hold an older lambda instance.
    val currentOnCheckedChange by rememberUpdatedState(onCheckedChange)
    val haptic = rememberCouiHaptic()
    val currentHaptic by rememberUpdatedState(haptic)
    // The lambda is remembered once and reads currentHaptic, so onTouchDown always gets the same
    // instance across recompositions.
    val onRowTouchDown = remember { { currentHaptic(CouiHapticEffect.Switch) } }
    // The haptic fires on touch-down only when the row can toggle: enabled and with a non-null
    // onCheckedChange.
    BasicComponent(modifier = modifier.onTouchDown(enabled && onCheckedChange != null, onRowTouchDown),
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        holdDownState = holdDownState,
        enabled = enabled,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        bottomAction = bottomAction,
        startAction = if (checkboxLocation == CheckboxLocation.Start || startAction != null) {
            {
                // This start slot exists only when the checkbox sits at Start or the caller gives
                // a startAction. Otherwise startAction is null and BasicComponent draws no start
                // slot.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    if (checkboxLocation == CheckboxLocation.Start) {
                        CheckboxPreferenceStartAction(checked, enabled, checkboxColors)
                    }
                    if (startAction != null) {
                        // weight(1f, false) lets the caller's start content shrink to fit the
                        // remaining width without being stretched to fill it.
                        StartActionSlot(
                            modifier = Modifier.align(Alignment.CenterVertically).weight(1f, false),
                            endSpacing = 5.dp,
                            content = startAction
                        )
                    }
                }
            }
        } else null,
        onClick = {
            // Only forward the toggle while the preference is enabled
            (if (enabled) currentOnCheckedChange else null)?.invoke(!checked)
        },
        role = Role.Checkbox,
        endActions = {
            if (endActions != null) {
                // Caller end actions are wrapped so they sit before the checkbox with an 8dp gap,
                // and can shrink without filling the row.
                Row(
                    modifier = Modifier.padding(end = 8.dp)
                        .align(Alignment.CenterVertically)
                        .weight(1f, false),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    endActions()
                }
            }

            if (checkboxLocation == CheckboxLocation.End) {
                // With CheckboxLocation.End, the checkbox is the last item in the end slot, after
                // any caller actions.
                CheckboxPreferenceEndAction(checked, enabled, checkboxColors)
            }
        })
}

/**
 * ToggleableState(checked) maps true to On and false to Off. onClick is null, so the box only
 * shows state and the row's onClick does the toggling.
 */
@Composable
private fun CheckboxPreferenceStartAction(
    checked: Boolean, enabled: Boolean, checkboxColors: CheckboxColors
) {
    Checkbox(
        state = ToggleableState(checked),
        onClick = null,
        modifier = Modifier.padding(end = 5.dp),
        colors = checkboxColors,
        enabled = enabled
    )
}

/**
 * This is the same display-only checkbox as the start variant, but without trailing padding
 * because it ends the row.
 */
@Composable
private fun CheckboxPreferenceEndAction(
    checked: Boolean, enabled: Boolean, checkboxColors: CheckboxColors
) {
    Checkbox(
        state = ToggleableState(checked),
        onClick = null,
        colors = checkboxColors,
        enabled = enabled
    )
}
