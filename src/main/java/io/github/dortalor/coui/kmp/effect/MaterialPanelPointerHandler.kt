package io.github.dortalor.coui.kmp.effect

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MaterialPanelPointerHandler(
    private val scope: CoroutineScope,
    private val spotlight: SpotLightState,
    private val currentSpotLightSuppressed: State<() -> Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Consumed downs still count, so presses handled by child elements also light the
            // panel.
            val down = awaitFirstDown(requireUnconsumed = false)
            // 按下时通知探照灯当前按压位置。
            scope.launch { spotlightPressed(spotlight, down, currentSpotLightSuppressed) }
            // 按住并持续拖动期间光圈守着当前按压位置；手指松开 / 手势结束 -> 熄灭。
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                // A missing, lifted or released tracked pointer ends the gesture, so the light
                // always goes out before the next press.
                if (change == null || change.changedToUp() || !change.pressed) {
                    scope.launch { spotlight.extinguish() }
                    break
                }
                scope.launch { spotlightMoved(spotlight, change, currentSpotLightSuppressed) }
            }
        }
    }
}
