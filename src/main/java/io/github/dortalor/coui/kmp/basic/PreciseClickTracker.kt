/*
 * Records the window position of every press on the shared state, in an endless loop within one
 * pointer scope, so that other code can read where the latest press landed.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 每次按下（Initial pass，不要求未消耗）时把落点换算为窗口坐标写入 [PreciseClickState.touchPoint]；
 * 锚点缺失或未附着时写入 [Offset.Unspecified]。
 */
internal class PreciseClickTracker(private val state: PreciseClickState) {

    suspend fun PointerInputScope.track() {
        awaitPointerEventScope {
            while (true) {
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val anchor = state.anchorCoordinates
                // The anchor is read again at each press, so a missing or detached anchor
                // overwrites the previous point with Unspecified.
                state.touchPoint = if (anchor != null && anchor.isAttached) {
                    anchor.localToWindow(down.position)
                } else {
                    Offset.Unspecified
                }
            }
        }
    }
}
