/*
 * Builds the switch preference on BasicComponent. The caller's endActions come first, then a
 * Switch that only displays checked, and the whole row carries Role.Switch and the click that
 * toggles it. A click on an enabled row reports the opposite of the latest checked through
 * onCheckedChange and then plays the switch haptic. Nothing changes on screen until the caller
 * passes the new checked value back in.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.Switch
import io.github.dortalor.coui.kmp.basic.SwitchColors
import io.github.dortalor.coui.kmp.basic.SwitchDefaults
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic

/**
 * A preference row with a trailing [Switch]. Clicking the row flips [checked] through
 * [onCheckedChange]; a disabled row does not.
 */
@Composable
fun SwitchPreference(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: @Composable RowScope.() -> Unit = switchPreferenceContent,
    bottomAction: (@Composable () -> Unit)? = null,
    switchColors: SwitchColors = SwitchDefaults.switchColors(),
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {
    // The click reads checked, the callback and the haptic through these holders, which
    // rememberUpdatedState refreshes on each recomposition, so a click always sees the latest
    // values even through a handler built earlier.
    val currentChecked by rememberUpdatedState(checked)
    val currentOnCheckedChange by rememberUpdatedState(onCheckedChange)
    // A callable that plays a CouiHapticEffect.
    val haptic = rememberCouiHaptic()
    val currentHaptic by rememberUpdatedState(haptic)
    BasicComponent(
        modifier = modifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startAction,
        endActions = {
            endActions()
            // The switch takes no input of its own: the whole row with Role.Switch is the toggle
            // target.
            Switch(
                checked = checked,
                onCheckedChange = null,
                colors = switchColors,
                enabled = enabled
            )
        },
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = {
            if (enabled) {
                // With checked true the callback gets false. A disabled row skips both this call
                // and the haptic, even though BasicComponent also receives enabled.
                currentOnCheckedChange(!currentChecked)
                // Played after the callback, so it fires once per accepted click.
                currentHaptic(CouiHapticEffect.Switch)
            }
        },
        role = Role.Switch,
        holdDownState = holdDownState,
        enabled = enabled
    )
}
