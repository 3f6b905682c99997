/*
 * Runs the pointer loop for the numeric keys, where each key's pointer field records which pointer
 * holds it and every branch claims, clears or checks that field. Each change is sorted into press,
 * lift or move, and geometry.hit maps its position to a key index, or a negative value off all
 * keys. The side keys count only while visible. Callbacks, haptics and animation settings are read
 * from State at each use, so the newest values apply mid-gesture.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import kotlinx.coroutines.CoroutineScope

/**
 * Handles one gesture over the keys: a press takes a key, sliding off releases it,
 * lifting over the same key dispatches it. Returns once no pointer is pressed.
 */
internal suspend fun AwaitPointerEventScope.numericKeyboardGesture(
    state: NumericKeyboardState,
    geometry: KeyboardGeometry,
    left: SideKeyHolder,
    right: SideKeyHolder,
    scope: CoroutineScope,
    currentHapticEnabled: State<Boolean>,
    currentHaptic: State<(CouiHapticEffect) -> Unit>,
    currentEffect: State<NumericKeyboardPressEffect>,
    currentCircleMaxAlpha: State<Float>,
    currentKeyDp: State<Float>,
    currentOnNumber: State<(Int) -> Unit>,
    currentOnLeft: State<() -> Unit>,
    currentOnRight: State<() -> Unit>,
) {
    // One pass per pointer event; the loop ends only through the break below, once no change is
    // pressed.
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { change ->
            val pointerId = change.id
            if (change.pressed && !change.previousPressed) {
                val targetIndex = geometry.hit(change.position, left.visible, right.visible)
                // A key still fading in (enterAlpha below 1), or side key 9 or 11 while its holder
                // is disappearing, ignores the press; for example, enterAlpha 0.4 leaves the touch
                // unconsumed and no key claimed.
                val lifting = targetIndex >= 0 && (
                    state.keys[targetIndex].enterAlpha.value < 1f ||
                        (targetIndex == 9 && left.disappearing) ||
                        (targetIndex == 11 && right.disappearing)
                    )
                if (targetIndex >= 0 && !lifting) {
                    if (currentHapticEnabled.value)
                        currentHaptic.value(CouiHapticEffect.KeyboardTouch)
                    val key = state.keys[targetIndex]
                    // Recording the owner lets the later lift, move and Final-pass steps find this
                    // key by pointer id.
                    key.pointer = pointerId
                    pressKey(key, scope, currentEffect.value, currentCircleMaxAlpha.value, currentKeyDp.value)
                    change.consume()
                }
            } else if (!change.pressed && change.previousPressed) {
                val active = state.keys.firstOrNull { it.pointer == pointerId }
                if (active != null) {
                    val targetIndex = geometry.hit(change.position, left.visible, right.visible)
                    // Dispatch happens only when the lift lands on the very key this pointer
                    // claimed; lifting over another key or off every key (negative index) just
                    // releases.
                    if (targetIndex >= 0 && state.keys[targetIndex] === active) {
                        dispatchKey(targetIndex, currentOnNumber.value, currentOnLeft.value, currentOnRight.value)
                    }
                    // The owner is cleared before releaseKey so that no later lookup by this
                    // pointer id finds the key again.
                    active.pointer = null
                    releaseKey(active, scope, currentEffect.value, currentCircleMaxAlpha.value, currentKeyDp.value)
                    change.consume()
                }
            } else if (change.pressed) {
                val active = state.keys.indexOfFirst { it.pointer == pointerId }
                if (active >= 0) {
                    val targetIndex = geometry.hit(change.position, left.visible, right.visible)
                    // Sliding to any other index, including off all keys, drops ownership, so the
                    // eventual lift finds no owner and dispatches nothing.
                    if (targetIndex != active) state.keys[active].also { it.pointer = null; releaseKey(it, scope, currentEffect.value, currentCircleMaxAlpha.value, currentKeyDp.value) }
                }
            }
        }
        // In the Final pass, a key whose held pointer was consumed by another
        // handler is released.
        awaitPointerEvent(PointerEventPass.Final).changes.forEach { change ->
            if (change.pressed && change.previousPressed && change.isConsumed) {
                state.keys.firstOrNull { it.pointer == change.id }?.also {
                    it.pointer = null
                    releaseKey(it, scope, currentEffect.value, currentCircleMaxAlpha.value, currentKeyDp.value)
                }
            }
        }
        // This is tested on the Main-pass event, and any key still owned is released so none stays
        // pressed after the gesture ends.
        if (event.changes.none { it.pressed }) {
            state.keys.forEach {
                if (it.pointer != null) {
                    it.pointer = null
                    releaseKey(it, scope, currentEffect.value, currentCircleMaxAlpha.value, currentKeyDp.value)
                }
            }
            break
        }
    }
}
