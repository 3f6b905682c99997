/*
 * Recognizes a press that lands on the drag handle strip, animates pressAlpha down, then animates
 * it back once every pointer has lifted.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope

internal class DragHandleAreaGesture(
    private val coroutineScope: CoroutineScope,
    private val pressAlpha: Animatable<Float, AnimationVector1D>,
) {
    suspend fun AwaitPointerEventScope.awaitDragHandlePress() {
        val down = awaitFirstDown(requireUnconsumed = false)
        val handleCenterTolerance = DragHandlePressWidth.toPx() / 2f
        val centerX = size.width / 2f
        val topBound = DragHandleMarginTop.toPx()
        val bottomBound = topBound + DragHandleLayoutHeight.toPx()
        val x = down.position.x
        val y = down.position.y
        // The hit box is DragHandlePressWidth wide and centered horizontally, spanning
        // DragHandleLayoutHeight below DragHandleMarginTop; presses outside it return without
        // animating.
        val isInsideHandleArea =
            x in (centerX - handleCenterTolerance)..(centerX + handleCenterTolerance) &&
                y in topBound..bottomBound
        if (isInsideHandleArea) {
            coroutineScope.animateHandlePressDown(pressAlpha)
            while (true) {
                val event = awaitPointerEvent()
                // The release runs only when no pointer is still down, so a second finger keeps
                // the pressed state.
                if (event.changes.none { it.pressed }) {
                    coroutineScope.animateHandlePressRelease(pressAlpha)
                    break
                }
            }
        }
    }
}
