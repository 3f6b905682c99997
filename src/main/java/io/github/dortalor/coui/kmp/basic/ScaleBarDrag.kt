/*
 * Runs one horizontal drag gesture on the scale bar. A press stops running animations and sets
 * dragging. Touch-slop detection follows: if it is cancelled, the bar is released at zero
 * velocity. Otherwise each horizontal delta, times sign, goes to state.move, and on lift the
 * tracked velocity, mirrored the same way, goes to state.release to start the spring-back.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope

/**
 * 行动条以水平拖拽缩放：一次按下后立即进入"拖拽"状态，超过 touchSlop 后按位移增量改尺寸，
 * 并在松手时把速度交给回弹动画；若未超过 touchSlop 则视为取消拖拽并归位。
 *
 * [sign] 乘到位移与速度上，用于方向镜像。
 */
internal suspend fun AwaitPointerEventScope.scaleBarDrag(
    state: ScaleBarState,
    scope: CoroutineScope,
    sign: Float,
) {
    val down = awaitFirstDown()
    // 停止正在进行的回弹动画，再进入拖拽。
    state.cancelAnimations()
    state.dragging = true
    val tracker = VelocityTracker()
    // Seeding the tracker with the down position lets the release velocity include the very first
    // movement.
    tracker.addPosition(down.uptimeMillis, down.position)

    // 使用库自带的 drag detection：第一帧返回 slop 突破事件（带总位移），后续帧返回增量事件。
    val slopChange = awaitHorizontalTouchSlopOrCancellation(down.id) { change, overSlop ->
        change.consume()
        tracker.addPosition(change.uptimeMillis, change.position)
        // Only the distance past the slop is applied, so the bar doesn't jump by the slop amount.
        state.move(overSlop * sign, fromUser = true)
    }

    if (slopChange == null) {
        // 未突破 slop：关闭 isDragging 并以零速度回位。
        state.dragging = false
        state.release(scope, velocity = 0f)
        return
    }

    // horizontalDrag returns when the pointer lifts or is cancelled, and the bar is then released
    // below.
    horizontalDrag(slopChange.id) { change ->
        tracker.addPosition(change.uptimeMillis, change.position)
        state.move(change.positionChange().x * sign, fromUser = true)
        change.consume()
    }

    state.dragging = false
    // The velocity is mirrored by sign, so it points the same way as the deltas given to move.
    state.release(scope, velocity = tracker.calculateVelocity().x * sign)
}
