/*
 * Maps each in-progress backward navigation gesture to a target sheet offset, measured from the
 * rest offset, and sends it on dragSnapChannel; when dismissal is allowed and the geometry has no
 * handle panel, it also fades the dim as progress grows.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.State
import androidx.navigationevent.NavigationEventTransitionState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

@Suppress("LongParameterList")
internal class DragProgressCollector(
    private val panel: BottomSheetPanelState,
    private val allowDismiss: Boolean,
    private val dragSnapChannel: Channel<Float>,
    private val currentGeometry: State<SheetGeometry>,
) : FlowCollector<NavigationEventTransitionState> {
    override suspend fun emit(value: NavigationEventTransitionState) {
        if (value !is NavigationEventTransitionState.InProgress) {
            return
        }
        // Only backward (dismissing) gestures drive the sheet
        if (value.direction != -1) {
            return
        }

        // Progress scales by the panel's measured height, falling back to 500 px while the height
        // is still 0, so progress 0.5 gives 250 px.
        val maxDragDistance = if (panel.heightPx.intValue > 0) {
            panel.heightPx.intValue.toFloat()
        } else {
            500.0f
        }
        val dragPx = value.latestEvent.progress * maxDragDistance
        // Without dismissal the drag is damped to a tenth, so 250 px moves the sheet only 25 px.
        val dragFraction = if (!allowDismiss) {
            dragPx * 0.1f
        } else {
            dragPx
        }

        // trySend never suspends, so a value the channel cannot take right now is simply not
        // delivered.
        dragSnapChannel.trySend(
            panel.restOffset(currentGeometry.value) + dragFraction,
        )

        if (allowDismiss && !currentGeometry.value.handlePanel) {
            // Dim falls linearly, from 1 at progress 0 to 0.25 at progress 0.75.
            panel.dimAlpha.floatValue = 1f - value.latestEvent.progress
        }
    }
}
