/*
 * Builds a preference row that pairs a BasicComponent with a trailing switch and hands both to
 * WithDividerLayout as its main and trailing slots. The main slot holds the title, summary,
 * actions and its own optional onClick. The trailing slot puts a separator and a Switch in one
 * Row. The switch is controlled: its position comes only from checked, each toggle is reported
 * through onCheckedChange, and the caller must pass the new value back in. Both slots share the
 * enabled flag.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput

import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.DividerDefaults
import io.github.dortalor.coui.kmp.basic.SwitchColors
import io.github.dortalor.coui.kmp.basic.SwitchDefaults
import io.github.dortalor.coui.kmp.basic.Switch
import io.github.dortalor.coui.kmp.preference.internal.WithDividerLayout
import io.github.dortalor.coui.kmp.preference.internal.WithDividerSeparator
import io.github.dortalor.coui.kmp.preference.internal.withDividerTrailingPadding
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic

/**
 * The modifier goes only to the outer layout. onClick and holdDownState reach only the main slot,
 * which is never given onCheckedChange, so taps there do not report a toggle.
 */
@Composable
fun SwitchWithDividerPreference(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    bottomAction: (@Composable () -> Unit)? = null,
    switchColors: SwitchColors = SwitchDefaults.switchColors(),
    dividerColor: Color = DividerDefaults.DividerColor,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {

    WithDividerLayout(
        main = {
            BasicComponent(
                title = title,
                summary = summary,
                titleColor = titleColor,
                summaryColor = summaryColor,
                startAction = startAction,
                endActions = endActions,
                bottomAction = bottomAction,
                onClick = onClick,
                holdDownState = holdDownState,
                insideMargin = insideMargin,
                cardListPosition = cardListPosition,
                enabled = enabled
            )
        },
        trailing = {
            SwitchWithDividerTrailing(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                switchColors = switchColors,
                dividerColor = dividerColor
            )
        },
        modifier = modifier
    )
}

/**
 * Trailing slot: a tap area wrapping the separator and the switch that flips the checked value.
 */
@Composable
private fun SwitchWithDividerTrailing(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
    switchColors: SwitchColors,
    dividerColor: Color
) {

    // These updated-state holders let the gesture handler, which starts once, read the latest
    // checked value, callback and haptic rather than the ones captured at first composition.
    val currentChecked by rememberUpdatedState(checked)
    val currentOnCheckedChange by rememberUpdatedState(onCheckedChange)
    val couiHaptic = rememberCouiHaptic()
    val currentCouiHaptic by rememberUpdatedState(couiHaptic)

    // Tapping anywhere in the trailing area toggles the switch
    val areaTapModifier = if (enabled) {
        // Keyed on Unit, so the pointer coroutine is not restarted when checked or the callback
        // changes; the holders above supply the fresh values.
        Modifier.pointerInput(Unit) {
            // Each tap sends the inverse of the current value and then plays the switch haptic.
            // For example, with checked false a tap calls onCheckedChange(true).
            detectTapGestures(
                onTap = {
                    currentOnCheckedChange(!currentChecked)
                    currentCouiHaptic(CouiHapticEffect.Switch)
                }
            )
        }
    } else {
        // When disabled, the area has no tap handler, and the switch below also receives enabled
        // false.
        Modifier
    }

    Row(
        modifier = areaTapModifier.withDividerTrailingPadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The separator is placed first, so it sits between the main content and the switch.
        WithDividerSeparator(dividerColor = dividerColor)
        // The switch gets the same callback, so its own toggles report through the same path as
        // taps on the area.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = switchColors,
            enabled = enabled
        )
    }
}
