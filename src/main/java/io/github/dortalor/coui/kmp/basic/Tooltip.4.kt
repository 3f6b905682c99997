package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Swallows every pointer event so nothing below this modifier receives input.
private fun Modifier.blockPointerInput(): Modifier =
    pointerInput(Unit) {
        // Never ends on its own; it stops only when the pointerInput coroutine is cancelled.
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }

@Composable
fun TooltipBoxImpl(
    positionProvider: PopupPositionProvider,
    tooltip: @Composable () -> Unit,
    state: TooltipState,
    modifier: Modifier = Modifier,
    properties: PopupProperties = PopupProperties(),
    enableUserInput: Boolean = true,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()

    Box(
        modifier = modifier
            .tooltipGestures(enableUserInput, state)
            .tooltipAnchorSemantics(enableUserInput, state, scope)
    ) {
        if (state.isVisible) {
            Popup(
                popupPositionProvider = positionProvider,
                onDismissRequest = { if (state.isVisible) state.dismiss() },
                properties = properties
            ) {
                Box(
                    modifier = Modifier.semantics {
                        liveRegion = LiveRegionMode.Assertive
                        paneTitle = "Tooltip"
                    }
                ) {
                    tooltip()
                }
            }
        }
        content()
    }

    // Dismisses when the box leaves composition or the state object changes, so a shown tooltip
    // never outlives its anchor.
    DisposableEffect(state) {
        onDispose {
            state.dismiss()
        }
    }
}

// Shows the tooltip on long press and on hover; leaves the modifier untouched when input is disabled.
private fun Modifier.tooltipGestures(enabled: Boolean, state: TooltipState): Modifier =
    if (enabled) {
        pointerInput(state) {
            coroutineScope {
                detectTapGestures(
                    onLongPress = { launch { state.show() } }
                )
            }
        }.pointerInput(state) {
            // Hover needs its own handler because detectTapGestures keeps its block busy; keyed on
            // state, both restart if a new state is passed.
            coroutineScope {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        when (event.type) {
                            // show is launched so this loop keeps reading events; otherwise an
                            // Exit arriving during show would be missed.
                            PointerEventType.Enter -> launch { state.show() }
                            PointerEventType.Exit -> state.dismiss()
                        }
                    }
                }
            }
        }
    } else {
        this
    }
