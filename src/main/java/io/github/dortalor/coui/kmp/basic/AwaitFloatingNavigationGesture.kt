/*
 * Handles one pointer gesture on a floating navigation bar and calls onClick on the item it
 * resolves to, if any. Pressing lights the spotlight. Moving makes the spotlight follow and sets
 * navState.slideTarget to the enabled, unselected item under the finger. Ending the gesture
 * extinguishes the spotlight and clears slideTarget.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChangedIgnoreConsumed
import io.github.dortalor.coui.kmp.effect.SpotLightState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.awaitFloatingNavigationGesture(
    effectiveSpotlight: Boolean,
    scope: CoroutineScope,
    navState: FloatingNavigationBarState,
    spotlightState: SpotLightState,
) {
    // requireUnconsumed = false lets a press that a child already consumed still start the
    // gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (effectiveSpotlight) {
        scope.launch {
            spotlightState.glow(down.position)
        }
    }

    // The item is captured at press time, so a tap selects only if the release lands on this same
    // item.
    val downItem = navState.itemAt(down.position)
    var slideHandle: FloatingNavigationItemHandle? = null
    var isDragging = false
    var upPosition: Offset? = null

    // 用指针事件追踪整个手势，直到抬起、指针丢失或拖动被消费。
    do {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break

        // Another handler consumed a moving change, so the gesture counts as a drag and only the
        // last item slid over can be chosen.
        if (change.isConsumed && change.positionChangedIgnoreConsumed()) {
            isDragging = true
            break
        }

        if (!change.pressed) {
            upPosition = change.position
            break
        }

        if (change.position != change.previousPosition) {
            if (effectiveSpotlight) scope.launch { spotlightState.follow(change.position) }

            val isInsideBar = change.position.x >= 0f &&
                change.position.x <= size.width &&
                change.position.y >= 0f &&
                change.position.y <= size.height

            if (isInsideBar) {
                val hoverItem = navState.itemAt(change.position)
                if (hoverItem != null && hoverItem.enabled) {
                    // Hovering the current selection leaves slideHandle as it was, so sliding back
                    // onto it keeps the earlier target.
                    if (hoverItem != navState.currentSelection()) {
                        navState.slideTarget = hoverItem
                        slideHandle = hoverItem
                    }
                }
            }
        }
    } while (true)

    if (effectiveSpotlight) {
        scope.launch { spotlightState.extinguish() }
    }

    // 拖动时以最后滑过的目标为准；单击时用抬手位置解析目标，且须与按下时的目标一致。
    val finalSelection = when {
        isDragging -> slideHandle?.takeIf { it.enabled }
        slideHandle != null -> slideHandle
        upPosition != null -> navState.itemAt(upPosition)?.takeIf { it == downItem && it.enabled }
        else -> null
    }

    finalSelection?.onClick?.invoke()
    // This is cleared after onClick, so the slide highlight does not outlast the gesture.
    navState.slideTarget = null
}
