/*
 * Renders a preference row through BasicComponent whose end slot holds the caller's end actions
 * followed by a small InstallLoadProgress button. Two click paths exist: onClick goes to the row
 * and onProgressClick only to the button. The enabled flag is shared by both, so disabling the row
 * also disables the button. Title, summary, start and bottom actions, margins and list position
 * are forwarded as given.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.InstallLoadProgress
import io.github.dortalor.coui.kmp.basic.InstallLoadProgressColors
import io.github.dortalor.coui.kmp.basic.InstallLoadProgressDefaults
import io.github.dortalor.coui.kmp.basic.InstallLoadState
import io.github.dortalor.coui.kmp.basic.InstallLoadStyle
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.preference.internal.EndActionsSlot
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * cardListPosition defaults to the LocalCardListPosition composition local, so a row inside a card
 * list picks up its position unless one is passed explicitly. state defaults to Idle with progress
 * 0f.
 */
@Composable
public fun LoadInstallProgressPreference(
    title: String,
    progressText: String,
    onProgressClick: () -> Unit,
    modifier: Modifier = Modifier,
    state: InstallLoadState = InstallLoadState.Idle,
    progress: Float = 0f,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    progressColors: InstallLoadProgressColors = InstallLoadProgressDefaults.installLoadProgressColors(),
    progressTextStyle: TextStyle = COUITheme.textStyles.buttonM,
    startAction: (@Composable () -> Unit)? = null,
    endActions: @Composable RowScope.() -> Unit = {},
    bottomAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    onClick: (() -> Unit)? = null,
    holdDownState: Boolean = false,
    enabled: Boolean = true
) {
    // progress and state are passed through unchanged, with no clamping here.
    BasicComponent(
        modifier = modifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startAction,
        // Caller-supplied end actions are followed by the small install/load progress button.
        endActions = {
            with(this) {
                // with(this) keeps the RowScope receiver in reach so that endActions, a RowScope
                // extension, can be called inside the slot, which gets an endSpacing of 8.dp.
                EndActionsSlot(
                    endSpacing = 8.dp,
                ) {
                    // With the default empty lambda this emits nothing, yet EndActionsSlot itself
                    // is still composed.
                    endActions()
                }
            }
            InstallLoadProgress(
                colors = progressColors,
                text = progressText,
                state = state,
                progress = progress,
                textStyle = progressTextStyle,
                enabled = enabled,
                style = InstallLoadStyle.Small,
                onClick = onProgressClick,
            )
        },
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = onClick,
        holdDownState = holdDownState,
        enabled = enabled,
    )
}
