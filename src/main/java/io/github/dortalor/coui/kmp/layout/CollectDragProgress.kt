/*
 * Turns the navigation event's transition state into a flow and hands every emission to a
 * DragProgressCollector, which turns back-gesture progress into sheet offsets and dim changes.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationEventState
import kotlinx.coroutines.channels.Channel

@Suppress("LongParameterList")
internal suspend fun collectDragProgress(
    navigationEventState: NavigationEventState<NavigationEventInfo.None>,
    panel: BottomSheetPanelState,
    allowDismiss: Boolean,
    dragSnapChannel: Channel<Float>,
    currentGeometry: State<SheetGeometry>,
) {
    // snapshotFlow reads transitionState again after each snapshot change and emits only values
    // that differ from the last one; collect suspends until this coroutine is cancelled.
    snapshotFlow { navigationEventState.transitionState }
        .collect(
            DragProgressCollector(
                panel = panel,
                allowDismiss = allowDismiss,
                dragSnapChannel = dragSnapChannel,
                currentGeometry = currentGeometry,
            ),
        )
}
