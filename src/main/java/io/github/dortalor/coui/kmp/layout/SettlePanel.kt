/*
 * Springs the panel back to its rest offset while the dim animates to full in parallel.
 */
package io.github.dortalor.coui.kmp.layout

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private suspend fun settlePanel(
    panel: BottomSheetPanelState,
    geometry: SheetGeometry,
) = coroutineScope {
    // Launched concurrently, so coroutineScope returns only after both animations finish.
    launch { panel.animateDimTo(1f, SettleResponse) }
    panel.dragOffset.animateTo(panel.restOffset(geometry), panelSpring(SettleResponse))
}
