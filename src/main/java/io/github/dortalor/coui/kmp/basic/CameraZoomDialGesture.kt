/*
 * Handles pointer input for a camera zoom dial. It waits for a press, decides whether that press
 * may drive the dial, and hands the drag to trackCameraZoomDial. When the dial is expanded, only
 * presses inside the dial circle count. When it is collapsed, presses on content wait for touch
 * slop or the long-press timeout before the dial expands. The finally block clears pointerDown on
 * every exit, and after a tracked drag it releases the dial and schedules a collapse.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

/** 越过触摸阈值后，向上移动达到此距离时不立即跟随，等展开动画落定后再跟随。 */
private const val ZoomDialSlopPx = 10f

/** tan(30°)：向下移动时，竖向与横向位移之比低于此值才算近乎水平的滑动，立即跟随。 */
private const val ZoomDialHorizontalLock = 0.57735026f

/**
 * 刻度盘指针手势。
 *
 * 两种进入路径：
 * - **已展开且按在刻度盘内**：停止动画，点按位置靠近标签时滑到对应刻度，随后跟踪拖动。
 * - **折叠态按在内容上**：在长按超时内等待越过触摸阈值；长按成立或滑动方向合适时展开并跟踪拖动，
 *   手指抬起或向下的斜滑则放弃本次手势。
 */
@Suppress("CyclomaticComplexMethod")
internal suspend fun AwaitPointerEventScope.cameraZoomDialGesture(
    metrics: CameraZoomDialMetrics,
    state: CameraZoomDialState,
    scope: CoroutineScope,
    currentExpanded: State<Boolean>,
    currentOnExpandedChange: State<(Boolean) -> Unit>,
    unfold: Animatable<Float, AnimationVector1D>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // The dial circle is centred horizontally, one radius below the top edge, so its top touches
    // the top of the area.
    val center = Offset(size.width / 2f, metrics.radius)
    val width = size.width.toFloat()
    val height = size.height.toFloat()
    var tracked = false
    var swipedDown = false
    try {
        if (currentExpanded.value) {
            // A press must fall within the area's height and strictly inside the circle, otherwise
            // the gesture is ignored before any state changes.
            val inside = down.position.y in 0f..height &&
                (down.position - center).getDistance() < metrics.radius
            if (!inside) return
            state.pointerDown = true
            state.cancelCollapse()
            state.cancelAnimation()
            tracked = true
            // 点按落在标签上时先滑到对应刻度。
            state.stopAt(down.position, metrics.labelTouch)?.let { state.glideTo(scope, it) }
            swipedDown = trackCameraZoomDial(
                down.id,
                down.position,
                state,
                center,
                width,
                height,
                canFollow = { true },
                onSwipeDown = { currentOnExpandedChange.value(false) },
            )
        } else {
            if (!state.contentHit(down.position, metrics)) return
            state.pointerDown = true
            // 在长按超时内结束等待（越过阈值或手指抬起）时置为 true；超时即长按成立。
            var resolved = false
            // A timeout gives null with resolved still false, which means a long press; a null
            // result with resolved true means the finger lifted or the gesture was cancelled.
            val slop = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                val change = awaitTouchSlopOrCancellation(down.id) { change, _ -> change.consume() }
                resolved = true
                change
            }
            // True follows the finger at once, false expands but waits for the unfold animation,
            // and null abandons the press. Example: over (20, 5) gives 5/20 = 0.25, below 0.577,
            // so true; over (3, 8) gives about 2.67, so null; over.y of -12 gives false.
            val followNow = when {
                !resolved -> false
                slop == null -> null
                else -> {
                    val over = slop.position - down.position
                    when {
                        -over.y >= ZoomDialSlopPx -> false
                        over.y > 0f ->
                            if (abs(over.y) / abs(over.x) < ZoomDialHorizontalLock) true else null
                        else -> true
                    }
                }
            }
            if (followNow == null) return
            state.cancelAnimation()
            currentOnExpandedChange.value(true)
            tracked = true
            // After a long press there is no slop change, so tracking starts at the press point.
            val follow = slop ?: down
            swipedDown = trackCameraZoomDial(
                down.id,
                follow.position,
                state,
                center,
                width,
                height,
                canFollow = {
                    // 立即跟随，或展开动画已停止 / 目标不是完全展开时才允许收起。
                    followNow || !unfold.isRunning || unfold.targetValue != 1f
                },
                onSwipeDown = { currentOnExpandedChange.value(false) },
            )
        }
    } finally {
        state.pointerDown = false
        if (tracked) {
            state.release(scope)
            // The collapse is skipped after a downward swipe, because onSwipeDown has already
            // collapsed the dial.
            if (!swipedDown) state.scheduleCollapse(scope) {
                if (currentExpanded.value) currentOnExpandedChange.value(false)
            }
        }
    }
}
