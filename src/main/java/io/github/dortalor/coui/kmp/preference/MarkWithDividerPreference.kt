/*
 * Builds a preference row split into a main area and a trailing radio area with a divider between
 * them. The public composable hands WithDividerLayout two content lambdas and the modifier: a
 * BasicComponent with the text, actions and optional main click, then a private trailing
 * composable. The trailing area has its own click, separate from onClick. Checked state is not
 * stored here, so the caller must pass the new value back through checked after onCheckedChange
 * fires.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.DividerDefaults
import io.github.dortalor.coui.kmp.basic.RadioButton
import io.github.dortalor.coui.kmp.basic.RadioButtonColors
import io.github.dortalor.coui.kmp.basic.RadioButtonDefaults
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.preference.internal.WithDividerLayout
import io.github.dortalor.coui.kmp.preference.internal.WithDividerSeparator
import io.github.dortalor.coui.kmp.preference.internal.withDividerTrailingPadding

/**
 * Mark preference with a radio indicator placed in a trailing area behind a divider.
 *
 * Clicking the main area invokes [onClick]; clicking the trailing area calls
 * [onCheckedChange] with the inverted checked state.
 */
@Composable
fun MarkWithDividerPreference(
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
    markColors: RadioButtonColors = RadioButtonDefaults.radioButtonColors(),
    dividerColor: Color = DividerDefaults.DividerColor,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {
    // The same enabled flag goes to both the BasicComponent and the trailing selectable, so
    // disabling the preference turns off both click targets.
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
                holdDownState = holdDownState,
                enabled = enabled,
            )
        },
        {
            MarkWithDividerTrailing(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                markColors = markColors,
                dividerColor = dividerColor,
            )
        },
        modifier,
    )
}

/**
 * Draws the divider and radio in one row whose whole surface toggles the checked state.
 */
@Composable
private fun MarkWithDividerTrailing(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
    markColors: RadioButtonColors,
    dividerColor: Color,
) {
    // rememberUpdatedState keeps the same State object across recompositions, so the remember keys
    // below never change and toggle is built once, yet it still reads the latest checked value and
    // callback when tapped.
    val currentChecked = rememberUpdatedState(checked)
    val currentOnCheckedChange = rememberUpdatedState(onCheckedChange)
    val toggle = remember(currentOnCheckedChange, currentChecked) {
        {
            // The inverted value is computed at click time; with checked true, a tap calls
            // onCheckedChange(false).
            currentOnCheckedChange.value(!currentChecked.value)
        }
    }
    // Because selectable sits on the Row, the divider and the radio share one tap target.
    // Indication is null, so no ripple is drawn, and Role.RadioButton with selected = checked
    // describes the state to accessibility services.
    Row(
        modifier = Modifier.selectable(
            selected = checked,
            interactionSource = null,
            indication = null,
            onClick = toggle,
            role = Role.RadioButton,
            enabled = enabled,
        ).withDividerTrailingPadding(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The separator comes before the radio, so it sits at the start of the trailing area.
        WithDividerSeparator(dividerColor = dividerColor)

        // A null onClick leaves the button display-only; taps are handled by the Row's selectable.
        RadioButton(
            selected = checked,
            onClick = null,
            enabled = enabled,
            colors = markColors,
        )
    }
}
