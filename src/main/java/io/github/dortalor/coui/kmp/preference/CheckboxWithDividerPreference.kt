/*
 * Renders a preference row whose main body and trailing checkbox are separate tap targets. The
 * public composable puts a BasicComponent in the first slot of WithDividerLayout and a private
 * trailing composable in the second. Only the trailing part receives checked and onCheckedChange.
 * Its Row owns the toggle gesture, while the Checkbox only displays the state. The enabled flag
 * goes to both parts, so disabling it affects the body and the checkbox together.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.Checkbox
import io.github.dortalor.coui.kmp.basic.CheckboxColors
import io.github.dortalor.coui.kmp.basic.CheckboxDefaults
import io.github.dortalor.coui.kmp.basic.DividerDefaults
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.preference.internal.WithDividerLayout
import io.github.dortalor.coui.kmp.preference.internal.WithDividerSeparator
import io.github.dortalor.coui.kmp.preference.internal.withDividerTrailingPadding

/**
 * The checked state is hoisted: nothing is stored here, so the checkbox changes only when the
 * caller passes a new checked value. A tap on the trailing area calls onCheckedChange with the
 * negated value, so checked = true yields onCheckedChange(false). Body taps go to onClick instead.
 * cardListPosition defaults to LocalCardListPosition, so the row takes its position from the
 * surrounding list unless one is passed.
 */
@Composable
public fun CheckboxWithDividerPreference(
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
    checkboxColors: CheckboxColors = CheckboxDefaults.checkboxColors(),
    dividerColor: Color = DividerDefaults.DividerColor,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {
    // The two lambdas are passed by position, body first and trailing second, so swapping them
    // would swap where the parts are placed.
    WithDividerLayout(
        {
            BasicComponent(
                title = title,
                titleColor = titleColor,
                summary = summary,
                summaryColor = summaryColor,
                startAction = startAction,
                endActions = endActions,
                bottomAction = bottomAction,
                insideMargin = insideMargin,
                cardListPosition = cardListPosition,
                onClick = onClick,
                interactionSource = null,
                holdDownState = holdDownState,
                enabled = enabled,
            )
        },
        {
            CheckboxWithDividerTrailing(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                checkboxColors = checkboxColors,
                dividerColor = dividerColor,
            )
        },
        modifier = modifier,
    )
}

/**
 * toggleable with indication = null draws no ripple for the trailing area. Role.Checkbox gives it
 * checkbox semantics for accessibility. When enabled is false, toggleable ignores taps, so
 * onCheckedChange is not called.
 */
@Composable
private fun CheckboxWithDividerTrailing(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
    checkboxColors: CheckboxColors,
    dividerColor: Color,
) {
    // The whole trailing area (separator and checkbox) toggles the checked state.
    Row(
        modifier = Modifier
            .toggleable(
                value = checked,
                interactionSource = null,
                indication = null,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onCheckedChange
            )
            .withDividerTrailingPadding(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WithDividerSeparator(dividerColor)
        // ToggleableState(checked) maps true to On and false to Off, so this checkbox is never
        // shown as Indeterminate.
        Checkbox(
            state = ToggleableState(checked),
            onClick = null, // Click is handled by the parent Row/toggleable
            colors = checkboxColors,
            enabled = enabled
        )
    }
}
