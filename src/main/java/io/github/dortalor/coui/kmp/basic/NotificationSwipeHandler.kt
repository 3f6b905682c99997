/*
 * Turns one pointer gesture on a notification card into offset animations. Once the drag passes
 * the touch slop it is locked to one axis. Each later move snaps offsetX or offsetY inside the
 * given scope. On release, the matching release routine decides between dismissal and spring-back,
 * using one eighth of the width as the threshold. Drag state lives only in locals for the current
 * gesture.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max

/**
 * 通知卡片的滑动手势处理逻辑
 * 负责区分水平/垂直滑动、更新动画偏移量，并在松手时交由消除或回弹逻辑处理
 */
internal class NotificationSwipeHandler(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val currentWindowSize: State<IntSize>,
    private val currentOnDismiss: State<() -> Unit>,
    private val cardTopInWindow: FloatArray
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown(requireUnconsumed = false)
        val touchSlop = viewConfiguration.touchSlop
        // Adds the side margin on both sides to the card width, e.g. 1000 px plus a 16 px margin
        // gives 1032.
        val screenWidth = size.width + 2 * with(this) { NotificationSideMargin.toPx() }
        var direction: SwipeAxis = SwipeAxis.None
        var accumulatedDrag = Offset.Zero
        var currentDragX = offsetX.value
        var currentDragY = offsetY.value

        // 手势循环，直到手指抬起或手势被放弃
        do {
            val event = awaitPointerEvent()
            // The pointer that went down is gone, so the gesture ends.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break

            if (direction == SwipeAxis.None) {
                // Another handler consumed the move before an axis was chosen, so this handler
                // gives up.
                if (change.isConsumed) break
                accumulatedDrag += change.positionChange()
                if (accumulatedDrag.getDistance() >= touchSlop) {
                    if (abs(accumulatedDrag.x) > abs(accumulatedDrag.y)) {
                        direction = SwipeAxis.Horizontal
                    } else if (accumulatedDrag.y > 0 || currentDragY != 0f) {
                        direction = SwipeAxis.Vertical
                    } else break
                    change.consume()
                }
                continue
            }

            val dragAmount = change.positionChange()
            change.consume()
            if (direction == SwipeAxis.Horizontal) {
                currentDragX += dragAmount.x
                val x = currentDragX
                // The value is copied into a val before launching, because currentDragX keeps
                // changing while the coroutine waits.
                scope.launch { swipeSnapToX(offsetX, x) }
            } else {
                val draggedY = dragAmount.y + currentDragY
                // 向上拖动时限制最大位移
                val y = if (draggedY < 0f) max(-screenWidth / 8f, draggedY) else draggedY
                scope.launch { swipeSnapToY(offsetY, y) }
                currentDragY = y
            }
        } while (true)

        val dismissThreshold = screenWidth / 8f
        val cardHeight = size.height.toFloat()
        when (direction) {
            SwipeAxis.Horizontal -> scope.launch {
                swipeReleaseX(offsetX, dismissThreshold, screenWidth, currentWindowSize, currentOnDismiss)
            }
            SwipeAxis.Vertical -> scope.launch {
                swipeReleaseY(offsetY, dismissThreshold, cardTopInWindow, cardHeight, currentWindowSize, currentOnDismiss)
            }
            // No axis was ever locked, so no release animation is started.
            SwipeAxis.None -> Unit
        }
    }
}

/** The axis a notification swipe is locked to once it passes the touch slop. */
internal enum class SwipeAxis {
    None,
    Horizontal,
    Vertical,
}

