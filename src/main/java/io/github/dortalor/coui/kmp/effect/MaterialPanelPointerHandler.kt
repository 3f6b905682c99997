/*
 * Drives a spotlight from touch input: each gesture's first press lights it, movement of that same
 * pointer moves it, and release or loss of the pointer puts it out. Every spotlight call is
 * launched in the given scope, so suspending effects never stall pointer reading. The suppression
 * check runs inside each launched call, while extinguishing ignores it.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.pointer.PointerInputChange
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
            // requireUnconsumed = false, so the gesture still starts when another handler already
            // consumed the press.
            val down = awaitFirstDown(requireUnconsumed = false)
            // 按下时通知探照灯当前按压位置。
            scope.launch { spotlightPressed(spotlight, down, currentSpotLightSuppressed) }
            // 按住并持续拖动期间光圈守着当前按压位置；手指松开 / 手势结束 -> 熄灭。
            while (true) {
                val event = awaitPointerEvent()
                // Only the first pointer is tracked by id; other fingers' changes are ignored.
                val change = event.changes.firstOrNull { it.id == down.id }
                // A missing change also counts as the end, so the light never stays on after its
                // pointer vanishes.
                if (change == null || change.changedToUp() || !change.pressed) {
                    scope.launch { spotlight.extinguish() }
                    break
                }
                scope.launch { spotlightMoved(spotlight, change, currentSpotLightSuppressed) }
            }
        }
    }
}

/** 按下：未被抑制时在按压位置点亮探照灯。 */
private suspend fun spotlightPressed(
    spotlight: SpotLightState,
    down: PointerInputChange,
    suppressed: State<() -> Boolean>,
) {
    if (!suppressed.value()) spotlight.glow(down.position)
}

/** 拖动：未被抑制时光圈跟随当前按压位置。 */
private suspend fun spotlightMoved(
    spotlight: SpotLightState,
    change: PointerInputChange,
    suppressed: State<() -> Boolean>,
) {
    if (!suppressed.value()) spotlight.follow(change.position)
}

/** 在控件内跟踪按压位置驱动 [spotLight]：按下点亮、拖动跟随、松开熄灭。 */
internal suspend fun PointerInputScope.trackBrightnessLightInside(
    scope: CoroutineScope,
    spotLight: SpotLightState,
    suppressed: () -> Boolean = { false },
) {
    // The lambda is wrapped in a new State per call, then the handler runs inside this
    // PointerInputScope.
    with(MaterialPanelPointerHandler(scope, spotLight, mutableStateOf(suppressed))) { invoke() }
}
