package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Defaults to false so content composed outside the capsule's provider reads false.
 */
internal val LocalSearchBarActionInCapsule: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

// Trailing content of the input field: the clear button or the inner buttons, then the action area.
@Composable
private fun inputFieldTrailingIcons(
    query: String,
    colors: SearchBarColors,
    quickDeleteDown: Array<PointerId?>,
    clearInteractionSource: MutableInteractionSource,
    clearIndication: CircularPressIndication,
    enabled: Boolean,
    currentOnQueryChange: State<(String) -> Unit>,
    innerPrimaryButton: (@Composable () -> Unit)?,
    innerSecondaryButton: (@Composable () -> Unit)?,
    innerAction: (@Composable () -> Unit)?
) {
    // A non-empty query shows the clear button in place of both inner buttons. The inner buttons
    // return once the query is empty again.
    val showClear = query.isNotEmpty()
    if (showClear) {
        val clearContainerColor = colors.clearIconColor
        Box(
            modifier = Modifier
                .size(SearchBarDefaults.innerButtonSize)
                .clip(CircleShape)
                .pointerInput(Unit) {
                    // Tracks the pointer currently pressing the clear button
                    awaitEachGesture {
                        // requireUnconsumed = false lets this see the press even when another
                        // handler has already consumed it. The id is cleared on both up and
                        // cancel, so slot 0 is non-null only while a press is in progress.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Only slot 0 of the shared array is written. A new press overwrites
                        // whatever id was held before.
                        quickDeleteDown[0] = down.id
                        waitForUpOrCancellation()
                        quickDeleteDown[0] = null
                    }
                }
                .clickable(
                    interactionSource = clearInteractionSource,
                    indication = clearIndication,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = { inputFieldOnQueryChange(currentOnQueryChange)("") }
                )
                .semantics { contentDescription = "Clear text" },
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.size(SearchBarDefaults.clearButtonVisualSize)) {
                drawCircle(color = clearContainerColor)
                // Each stroke runs from center minus d to center plus d on both axes, so the X
                // spans 8.2dp square.
                val d = 4.1.dp.toPx()
                val stroke = 1.6.dp.toPx()
                drawLine(
                    color = Color.White,
                    start = Offset(center.x - d, center.y - d),
                    end = Offset(center.x + d, center.y + d),
                    strokeWidth = stroke
                )
                drawLine(
                    color = Color.White,
                    start = Offset(center.x - d, center.y + d),
                    end = Offset(center.x + d, center.y - d),
                    strokeWidth = stroke
                )
            }
        }
    } else {
        // Primary navigation button (leads the button list)
        if (innerPrimaryButton != null) {
            SearchBarInnerButtonSlot(button = innerPrimaryButton)
        }
        // Secondary button (follows the primary button)
        if (innerSecondaryButton != null) {
            SearchBarInnerButtonSlot(button = innerSecondaryButton)
        }
    }

    // Gap after the button group; omitted when there are neither buttons nor an action.
    val hasButtons = showClear || innerPrimaryButton != null || innerSecondaryButton != null
    if (hasButtons || innerAction != null) {
        Spacer(Modifier.width(SearchBarDefaults.innerButtonGap))
    }

    if (innerAction != null) {
        // This vertical divider separates the button group from the action. It is drawn only when
        // an action exists.
        Box(
            modifier = Modifier
                .size(
                    width = SearchBarDefaults.functionalDividerWidth,
                    height = SearchBarDefaults.functionalDividerHeight
                )
                .background(COUITheme.colorScheme.divider)
        )
        Spacer(Modifier.width(SearchBarDefaults.innerButtonGap))

        // Only the action inside the capsule sees true here. Everywhere else the local keeps its
        // default of false.
        CompositionLocalProvider(LocalSearchBarActionInCapsule provides true) {
            innerAction()
        }

        // This trailing gap keeps the action from touching the field's end edge.
        Spacer(Modifier.width(SearchBarDefaults.innerButtonGap))
    }
}

/**
 * The keyboard scope is ignored. Search always runs with the query passed in.
 */
@Suppress("UNUSED_PARAMETER")
private fun inputFieldOnSearchAction(
    query: String,
    currentOnSearch: State<(String) -> Unit>,
    keyboardActions: KeyboardActionScope
) = inputFieldOnSearch(currentOnSearch)(query)
