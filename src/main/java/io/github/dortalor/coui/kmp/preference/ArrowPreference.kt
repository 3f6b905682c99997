/*
 * Builds the arrow preference on BasicComponent, passing every styling argument straight through
 * and changing only the trailing actions and the click handler.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition

/**
 * A preference row that leads somewhere else: [endActions] followed by a jump arrow. Clicking the
 * row calls [onClick] while the row is enabled.
 */
@Composable
fun ArrowPreference(
    title: String,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: @Composable RowScope.() -> Unit = arrowPreferenceContent,
    bottomAction: (@Composable () -> Unit)? = null,
    endActionColors: EndActionColors = ArrowPreferenceDefaults.endActionColors(),
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    onClick: (() -> Unit)? = null,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {
    // endActions are wrapped so the caller's content comes first and JumpArrowEndAction always
    // comes last, tinted for the enabled state by endActionColors. Replacing endActions keeps the
    // arrow, because the argument only supplies what comes before it. A null onClick stays null.
    // Otherwise the wrapper reads enabled when the click happens and drops the click on a disabled
    // row, while enabled is also passed on to BasicComponent.
    BasicComponent(
        modifier = modifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startAction,
        endActions = {
            endActions()
            JumpArrowEndAction(enabled = enabled, colors = endActionColors)
        },
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = onClick?.let { click -> { if (enabled) click() } },
        holdDownState = holdDownState,
        enabled = enabled
    )
}
