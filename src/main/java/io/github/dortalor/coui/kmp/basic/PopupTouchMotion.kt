/*
 * Turns pointer input on a popup into scale and translation of its content through a shared
 * TouchMotionState, and computes the pivot that scaling uses. The pointer handler calls down on
 * the first press and move while the tracked pointer stays pressed. It calls switchPointer when
 * another pointer takes over, and release with fling velocity once no pointer remains. The
 * graphicsLayer block writes the measured size into the same state and reads its animated values
 * each frame. The handler also stores the density that the disable effect needs.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import io.github.dortalor.coui.kmp.effect.TouchMotionState

/**
 * 让 Popup 内容输出"触摸形变"视觉：按下、拖动时由 [TouchMotionState] 驱动缩放与位移，
 * 全部抬起时带流速释放回弹；多指时由新按下的指针接力追踪。
 *
 * 形变作用在内容层，`transformOrigin` 给出缩放锚点（可由 [popupEnterPivot] 算出）。
 *
 * 每帧缩放/位移仅在 `graphicsLayer {}` lambda 内读取 `state.*`。
 */
@Composable
fun Modifier.popupTouchMotion(
    state: TouchMotionState,
    enabled: Boolean = true,
    transformOrigin: () -> TransformOrigin = { TransformOrigin.Center },
): Modifier {
    // A composition-bound scope is handed to every state call, so coroutines started in it are not
    // tied to one gesture's block.
    val scope = rememberCoroutineScope()
    // lambda 以 State 持有，入参变化不重组即可在下一帧生效。
    val currentTransformOrigin by rememberUpdatedState(transformOrigin)

    // enabled 变 false 时结束触摸，并让形变以零流速回弹归位。
    LaunchedEffect(state, enabled) {
        // If no density was ever stored, the release is skipped and only touching is cleared.
        if (!enabled) {
            state.touching = false
            val density = state.densityOrNull
            if (density != null) state.release(density, 0f, 0f, scope)
        }
    }

    val pressModifier = this.pointerInput(state, enabled) {
        // enabled is a key, so toggling it restarts this block; while disabled, no gesture reaches
        // the state.
        if (!enabled) return@pointerInput
        state.densityOrNull = this
        awaitEachGesture {
            // The Initial pass sees events before descendants handle them, so the deformation
            // starts even when a child consumes the press.
            val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // 追踪当前活跃指针：第一根从按下到释放；二指+ 时改由最新按下的指针追踪
            // （中途抬起换指直接接力）。activeId 与 tracker 段落始终对齐。
            val tracker = VelocityTracker()
            tracker.addPosition(first.uptimeMillis, first.position)
            var activeId = first.id
            state.touching = true
            state.down(this, first.position, scope)

            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val active = event.changes.firstOrNull { it.id == activeId }
                // 新增指针（二指+）：改由新按下的指针追踪形变。
                val newcomer = event.changes.firstOrNull { it.pressed && !it.previousPressed && it.id != activeId }
                if (newcomer != null) {
                    activeId = newcomer.id
                    state.switchPointer(newcomer.position)
                    tracker.resetTracking()
                    tracker.addPosition(newcomer.uptimeMillis, newcomer.position)
                    // continue skips move on this event, so the state receives only the new
                    // pointer's position via switchPointer.
                    continue
                }
                if (active == null || !active.pressed) {
                    // 活跃指针抬起：若还有其他按下的指针，接力之；
                    // 否则记下抬起位置，带流速释放。
                    val next = event.changes.firstOrNull { it.id != activeId && it.pressed }
                    if (next != null) {
                        activeId = next.id
                        state.switchPointer(next.position)
                        tracker.resetTracking()
                        tracker.addPosition(next.uptimeMillis, next.position)
                        continue
                    }
                    // active is null when the tracked pointer is missing from the event. velocity
                    // is then null and release gets 0f, 0f.
                    if (active != null) tracker.addPosition(active.uptimeMillis, active.position)
                    state.touching = false
                    val velocity = active?.let { tracker.calculateVelocity() }
                    state.release(this, velocity?.x ?: 0f, velocity?.y ?: 0f, scope)
                    break
                }
                // 活跃指针仍按下：记录轨迹并让形变跟随。
                tracker.addPosition(active.uptimeMillis, active.position)
                state.move(this, active.position, scope)
            }
        }
    }

    // State values are read inside the layer lambda, so they are picked up without recomposition.
    // Sizes are in pixels: a width of 300 px at density 2 gives widthDp 150.
    return pressModifier.graphicsLayer {
        state.width = size.width
        state.height = size.height
        state.widthDp = size.width / density
        state.heightDp = size.height / density
        scaleX = state.scaleX.value
        scaleY = state.scaleY.value
        translationX = state.translationX.value
        translationY = state.translationY.value
        this.transformOrigin = currentTransformOrigin()
    }
}

/**
 * 由触发锚点与菜单测量结果算出形变锚点（弹出缩放的起点）。坐标全在窗口坐标系：
 *  - x：锚点**中心**相对菜单盒 0~1；
 *  - y：菜单中心在锚点中心**下方**弹 `0`（自顶端形变生长）/ 否则弹 `1`（自底端形变生长）。
 *
 * 菜单尺寸为零时返回 [TransformOrigin.Center]；x 超出菜单时钳到 0/1。
 */
fun popupEnterPivot(anchor: IntRect, menuOffset: IntOffset, menuSize: IntSize): TransformOrigin {
    if (menuSize.width <= 0 || menuSize.height <= 0) return TransformOrigin.Center
    val anchorCenterX = (anchor.left + anchor.right) shr 1
    val anchorCenterY = (anchor.top + anchor.bottom) shr 1
    val menuCenterY = menuOffset.y + menuSize.height / 2
    // Example: an anchor spanning 100..140 has centre 120. With a menu at x 80 and width 200,
    // pivotX is 40 / 200 = 0.2. An anchor centre at 400 clamps to 200 and gives 1.
    val pivotX = ((anchorCenterX - menuOffset.x).coerceIn(0, menuSize.width)) / menuSize.width.toFloat()
    // When the two centres are equal, the pivot is 1, the bottom edge.
    val pivotY = if (menuCenterY > anchorCenterY) 0f else 1f
    return TransformOrigin(pivotX, pivotY)
}
