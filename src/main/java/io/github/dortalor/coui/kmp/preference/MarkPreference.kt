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
 * A preference item that acts like a radio button.
 *
 * @param title The main text label of the item.
 * @param checked Whether the current item is selected or not.
 * @param onClick The action to perform when the item is clicked.
 * @param modifier Modifier to be applied to the component layout.
 * @param titleColor The color for the main title text.
 * @param summary An optional descriptive text displayed below the title.
 * @param summaryColor The color for the summary text.
 * @param markColors The color scheme for the `RadioButton` mark itself.
 * @param startAction An optional composable to place at the visual start of the item, next to the title.
 * @param endActions Optional composable actions to place at the end of the item, next to the radio button mark.
 * @param markLocation Specifies whether to show the `RadioButton` at the start (next to the title) or end of the item.
 *                     Defaults to [MarkLocation.End].
 * @param bottomAction An optional composable to display below the title and summary.
 * @param insideMargin The internal padding of the preference item content.
 * @param cardListPosition The position of this item within a card list.
 * @param holdDownState If true, forces the item into a "pressed" visual state.
 * @param enabled Whether the item is enabled for interaction.
 */
@Composable
fun MarkPreference(
    title: String,
    checked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    markColors: RadioButtonColors = RadioButtonDefaults.radioButtonColors(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    markLocation: MarkLocation = MarkLocation.End,
    bottomAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {
    // The click lambda built below reads the latest onClick through this state. A new onClick
    // lambda on each recomposition therefore does not force that lambda to be rebuilt.
    val rememberedOnClick by rememberUpdatedState(onClick)

    val startContent: (@Composable () -> Unit)? = when {
        // When the mark is at the end and there is no startAction, this stays null. BasicComponent
        // then gets no start slot at all, rather than an empty one.
        markLocation == MarkLocation.Start || startAction != null -> {
            {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // At the start, the mark comes before startAction, with a 5.dp gap after it.
                    if (markLocation == MarkLocation.Start) {
                        MarkPreferenceMark(
                            checked = checked,
                            enabled = enabled,
                            markColors = markColors,
                            modifier = Modifier.padding(end = 5.dp)
                        )
                    }
                    startAction?.let {
                        StartActionSlot(
                            modifier = Modifier
                                .align(Alignment.CenterVertically)
                                .weight(1f, false),
                            endSpacing = 5.dp,
                            content = it
                        )
                    }
                }
            }
        }

        else -> null
    }

    // This slot is always supplied, even when endActions is null. With MarkLocation.End it holds
    // the mark; with MarkLocation.Start and no endActions it renders nothing.
    val endContent: @Composable RowScope.() -> Unit = {
        endActions?.let {
            Row(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .weight(1f, false),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                it()
            }
        }

        if (markLocation == MarkLocation.End) {
            Row(
                modifier = Modifier
                    .padding(start = if (endActions != null) 8.dp else 0.dp)
                    .align(Alignment.CenterVertically),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                MarkPreferenceMark(
                    checked = checked,
                    enabled = enabled,
                    markColors = markColors
                )
            }
        }
    }

    // The latest onClick is read through the updated state, so only enabled needs to be a key
    val handleClick = remember(enabled) {
        {
            // Clicks are dropped while disabled even if BasicComponent still calls onClick, so the
            // caller's onClick runs only when enabled is true.
            if (enabled) {
                rememberedOnClick()
            }
        }
    }

    BasicComponent(
        modifier = modifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startContent,
        endActions = endContent,
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = handleClick,
        role = Role.RadioButton,
        holdDownState = holdDownState,
        enabled = enabled
    )
}

/**
 * Both mark locations share this helper, so the start and end marks get the same state and colors.
 */
@Composable
private fun MarkPreferenceMark(
    checked: Boolean,
    enabled: Boolean,
    markColors: RadioButtonColors,
    modifier: Modifier = Modifier
) {
    // The user does not change this mark directly. It only shows the checked value passed in, so
    // the caller must update checked inside onClick.
    RadioButton(
        selected = checked,
        onClick = null, // This component is controlled by the main item's click
        modifier = modifier,
        colors = markColors,
        enabled = enabled
    )
}
