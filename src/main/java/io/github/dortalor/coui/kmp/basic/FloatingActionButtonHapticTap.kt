/*
 * Waits for one pointer press, then plays the Switch haptic through the callback held in state.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect

internal suspend fun AwaitPointerEventScope.awaitHapticTap(
    currentHaptic: State<(CouiHapticEffect) -> Unit>
) {
    // Presses already consumed by other handlers still count.
    awaitFirstDown(requireUnconsumed = false)
    currentHaptic.value(CouiHapticEffect.Switch)
}
