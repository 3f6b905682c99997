/*
 * Returns the panel to its rest offset for the current geometry while the gesture dim resets at
 * the same time.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResetGestureSettle(
    private val panel: BottomSheetPanelState,
    private val currentGeometry: State<SheetGeometry>,
) {
    suspend fun settle(scope: CoroutineScope) {
        // It is launched separately so the dim reset runs alongside the offset animation instead
        // of before it; settle suspends only for the offset.
        scope.launch { resetGestureDim(panel) }
        panel.dragOffset.animateTo(
            panel.restOffset(currentGeometry.value),
            animationSpec = panelSpring(SettleResponse),
        )
    }
}
