/*
 * On dispose, detaches a sub panel from the gesture relay, but only if the relay still holds that
 * same instance.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.DisposableEffectResult
import io.github.dortalor.coui.kmp.basic.PopupGestureRelay

private class CascadingSubPanelDisposable(
    private val gestureRelay: PopupGestureRelay,
    private val subPanel: CascadeSubPanel,
) : DisposableEffectResult {
    override fun dispose() {
        if (gestureRelay.subPanel === subPanel) gestureRelay.subPanel = null
    }
}
