/*
 * Wraps arbitrary content in a box that opens a dropdown menu on a secondary click or a long
 * press, and closes it when the popup asks to be dismissed. OverlayContextMenu owns the expanded
 * flag and reports each change through onExpandedChange. contextMenuGesture turns raw pointer
 * input into onOpen calls, and consumeUntilUp swallows the rest of an opening gesture. The anchor
 * box and the popup share one precise-click state.
 */
package io.github.dortalor.coui.kmp.menu

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownDefaults
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.preciseClickAnchor
import io.github.dortalor.coui.kmp.basic.rememberPreciseClickState
import io.github.dortalor.coui.kmp.popup.OverlayDropdownPopup
import io.github.dortalor.coui.kmp.popup.PopupAnchorHoverLock

@Composable
fun OverlayContextMenu(
    entries: List<DropdownEntry>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors(),
    maxHeight: Dp? = null,
    renderInRootScaffold: Boolean = true,
    collapseOnSelection: Boolean = true,
    hapticFeedbackEnabled: Boolean = true,
    anchorInteractionSource: MutableInteractionSource? = null,
    onExpandedChange: ((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    val preciseClickState = rememberPreciseClickState()
    var expanded by remember { mutableStateOf(false) }
    // The pointer handler is keyed on Unit and never restarts, so values it reads at gesture time
    // come through these updated-state holders rather than stale captures.
    val currentOnExpandedChange by rememberUpdatedState(onExpandedChange)
    val currentHaptic by rememberUpdatedState(LocalHapticFeedback.current)
    val currentHapticEnabled by rememberUpdatedState(hapticFeedbackEnabled)

    // Groups with no items are dropped; if none remain, the gesture is disabled and no popup is
    // composed.
    val nonEmptyEntries = remember(entries) {
        entries.filter { it.items.isNotEmpty() }
    }
    val hasEntries = nonEmptyEntries.isNotEmpty()

    if (anchorInteractionSource != null) {
        // While the menu is open, the anchor's hover state is locked through the given interaction
        // source.
        PopupAnchorHoverLock(
            locked = expanded,
            interactionSource = anchorInteractionSource
        )
    }

    Box(
        modifier = modifier
            .preciseClickAnchor(preciseClickState)
            .contextMenuGesture(
                enabled = enabled && hasEntries,
                onOpen = { longPress ->
                    if (longPress && currentHapticEnabled) {
                        currentHaptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                    if (!expanded) {
                        expanded = true
                        currentOnExpandedChange?.invoke(true)
                    }
                }
            ),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = true
    ) {
        content()

        if (hasEntries) {
            OverlayDropdownPopup(
                entries = nonEmptyEntries,
                expanded = expanded,
                onDismissRequest = {
                    if (expanded) {
                        expanded = false
                        currentOnExpandedChange?.invoke(false)
                    }
                },
                maxHeight = maxHeight,
                dropdownColors = dropdownColors,
                renderInRootScaffold = renderInRootScaffold,
                collapseOnSelection = collapseOnSelection,
                anchorPreciseClickState = preciseClickState
            )
        }
    }
}

fun Modifier.contextMenuGesture(
    enabled: Boolean,
    onOpen: (longPress: Boolean) -> Unit
): Modifier {
    // When disabled, the receiver is returned unchanged and no pointer handler is installed at
    // all.
    if (!enabled) return this

    return pointerInput(Unit) {
        awaitEachGesture {
            // Listening in the Initial pass with requireUnconsumed false lets this see each press
            // before the content does, even one the content already consumed.
            val down = awaitFirstDown(
                requireUnconsumed = false,
                pass = PointerEventPass.Initial
            )

            val isSecondaryButtonDown = currentEvent.buttons.isSecondaryPressed

            // A secondary (right) click opens the menu right away.
            if (isSecondaryButtonDown) {
                down.consume()
                onOpen(false)
                consumeUntilUp()
                return@awaitEachGesture
            }

            // Null when the long-press timeout passes while the pointer is still held in place.
            val released = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                // The loop stops once the tracked pointer is gone, released, consumed elsewhere,
                // or more than touchSlop from where it went down. For example, with an 8 px slop,
                // a 10 px drift ends it and no menu opens.
                var ended = false
                while (!ended) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val change = event.changes.firstOrNull { it.id == down.id }
                    val tracked = change?.takeIf { it.pressed && !it.isConsumed }

                    val movedTooMuch = tracked == null ||
                        (tracked.position - down.position).getDistance() > viewConfiguration.touchSlop

                    ended = movedTooMuch
                }
                true
            }

            // A tap or drag that ends before the timeout leaves its events unconsumed, so the
            // content still handles it normally.
            if (released == null) {
                onOpen(true)
                consumeUntilUp()
            }
        }
    }
}

/**
 * Consumes every change in the Initial pass until no pointer is pressed. This keeps the content
 * from treating the press that opened the menu as its own click.
 */
private suspend fun AwaitPointerEventScope.consumeUntilUp() {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
        // The final release event is consumed before the loop exits, because the check runs after
        // consuming.
        if (event.changes.none { it.pressed }) break
    }
}
