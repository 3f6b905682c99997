/*
 * Wraps any content in a snackbar container that fades out and then reports dismissal, triggered
 * by an optional timeout or by releasing a downward swipe, with optional press-scale feedback. A
 * one-shot dismissed flag shared by the timer and the gesture handler lets whichever fires first
 * run the fade and onDismiss, and blocks any later trigger. Pointer events are read in the Initial
 * pass, before the content sees them. Each event restarts the timer through a conflated channel
 * and drives a press/swipe state machine whose offset the graphics layer draws. The SnackbarData
 * overload only adapts data.dismiss() into onDismiss.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import io.github.dortalor.coui.kmp.effect.couiPressScale

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import kotlin.math.abs

@Composable
fun CustomSnackbar(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    touchSlidable: Boolean = false,
    pressFeedback: Boolean = false,
    dismissWithAnimation: Boolean = true,
    autoDismissMillis: Long? = null,
    content: @Composable () -> Unit,
) {
    // performDismiss is built once, so it reads the callback and the animation flag through these
    // states to get the latest values instead of the first composition's.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val currentDismissWithAnimation by rememberUpdatedState(dismissWithAnimation)
    val scope = rememberCoroutineScope()
    val fadeAlpha = remember { Animatable(1f) }
    var swipeOffsetY by remember { mutableFloatStateOf(0f) }
    var isPressed by remember { mutableStateOf(false) }
    // 每次指针事件发送一次信号，用于重置自动消失计时
    val touchSignal = remember { Channel<Unit>(Channel.CONFLATED) }
    // A plain array, not state, because flipping it needs no recomposition; it is never reset, so
    // a second trigger, such as the timer after a swipe release, does nothing.
    val dismissed = remember { BooleanArray(1) }

    val performDismiss: () -> Unit = remember {
        {
            if (!dismissed[0]) {
                dismissed[0] = true
                if (currentDismissWithAnimation) {
                    // onDismiss runs only after the fade finishes; if this scope is cancelled
                    // because the snackbar leaves composition, animateTo throws and onDismiss is
                    // skipped.
                    scope.launch {
                        fadeAlpha.animateTo(
                            targetValue = 0f,
                            animationSpec = tween(
                                durationMillis = CustomSnackbarDefaults.dismissDurationMillis,
                                easing = CustomSnackbarDefaults.dismissEasing,
                            ),
                        )
                        currentOnDismiss()
                    }
                } else {
                    currentOnDismiss()
                }
            }
        }
    }

    // 自动消失：仅当提供 autoDismissMillis 时启用。
    // 计时期间若检测到触摸事件则重置计时；计时完全跑完后触发消失。
    if (autoDismissMillis != null) {
        // Keyed on the duration, so a new value cancels the wait and starts it again from zero.
        LaunchedEffect(autoDismissMillis) {
            while (true) {
                // With 3000 ms, a touch at 2000 ms makes receive return and the loop waits a fresh
                // 3000 ms; only a full quiet window yields null.
                val added = withTimeoutOrNull(autoDismissMillis) { touchSignal.receive() }
                if (added == null) break
            }
            performDismiss()
        }
    }

    // Both values are read inside the layer block, so swipe and fade changes update the layer
    // without recomposing this function.
    val clickableModifier = modifier
        .semantics { liveRegion = LiveRegionMode.Polite }
        .graphicsLayer {
            translationY = swipeOffsetY
            alpha = fadeAlpha.value
        }
        .couiPressScale(pressed = isPressed, enabled = pressFeedback)

    // Changing either key restarts the loop, which discards any in-progress gesture state.
    val touchModifier = clickableModifier.pointerInput(touchSlidable, pressFeedback) {
        awaitPointerEventScope {
            // 触摸状态机：按下 -> 松开，使用 Initial 阶段先于内部控件拿到事件
            var isDown = false
            // 是否识别为向下滑动手势
            var isSwiping = false
            var swipeRejected = false
            var hasSwiped = false
            var accumulatedX = 0f
            var accumulatedY = 0f
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // trySend never suspends, and the conflated channel keeps at most one pending
                // signal, so moves and releases also restart the timer.
                touchSignal.trySend(Unit)
                // Only the first change is tracked; other fingers are ignored.
                val change = event.changes.firstOrNull() ?: continue
                if (!isDown) {
                    // 按下边沿：复位状态
                    if (change.pressed) {
                        isDown = true
                        isSwiping = false
                        swipeRejected = false
                        hasSwiped = false
                        accumulatedX = 0f
                        accumulatedY = 0f
                        if (pressFeedback) isPressed = true
                    }
                } else if (change.pressed) {
                    // 滑动手势按正在按下的第一根手指进行追踪
                    if (touchSlidable && !swipeRejected) {
                        val delta = change.positionChange()
                        if (!isSwiping) {
                            accumulatedX += delta.x
                            accumulatedY += delta.y
                            val slop = viewConfiguration.touchSlop
                            if (abs(accumulatedX) >= slop || abs(accumulatedY) >= slop) {
                                // With a slop of 8, accumulated (3, 9) starts a swipe, while (10,
                                // 4) or any upward net movement rejects it for the rest of this
                                // press.
                                if (accumulatedY <= abs(accumulatedX)) {
                                    // 判定为横向或向上移动，放弃本次滑动识别
                                    swipeRejected = true
                                } else {
                                    isSwiping = true
                                }
                            }
                        }
                        if (isSwiping) {
                            // The delta that crossed the slop is applied too, so the offset starts
                            // at once instead of one event late.
                            val newOffset = swipeOffsetY + delta.y
                            if (newOffset < 0f) {
                                // 不允许越过原位向上移动
                                swipeOffsetY = 0f
                                // Dragging back to the origin clears the swipe so that release
                                // only resets the offset.
                                hasSwiped = false
                            } else {
                                swipeOffsetY = newOffset
                                hasSwiped = true
                            }
                            // Consumed only while swiping, so taps and small moves still reach the
                            // content.
                            change.consume()
                        }
                    }
                } else {
                    // 松开边沿：收尾
                    isDown = false
                    if (pressFeedback) isPressed = false
                    // There is no distance threshold: any positive offset at release dismisses.
                    if (hasSwiped) {
                        // 已向下拖动：触发消失
                        performDismiss()
                    } else {
                        // 未拖动：复位位移
                        swipeOffsetY = 0f
                    }
                }
            }
        }
    }

    // propagateMinConstraints passes the box's minimum size on to the content.
    Box(
        modifier = touchModifier,
        propagateMinConstraints = true,
    ) {
        content()
    }
}

/**
 * 基于 [SnackbarData] 的重载，消失时调用 data.dismiss()。
 */
@Composable
fun CustomSnackbar(
    data: SnackbarData,
    modifier: Modifier = Modifier,
    touchSlidable: Boolean = false,
    pressFeedback: Boolean = false,
    dismissWithAnimation: Boolean = true,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val currentData = rememberUpdatedState(data)
    // Both keys stay stable, so the lambda is built once and reads the current data through the
    // state.
    val performDismiss: () -> Unit = remember(scope, currentData) {
        { scope.launch { currentData.value.dismiss() } }
    }
    // No timeout is passed here, so this overload never dismisses on a timer.
    CustomSnackbar(
        onDismiss = performDismiss,
        modifier = modifier,
        touchSlidable = touchSlidable,
        pressFeedback = pressFeedback,
        dismissWithAnimation = dismissWithAnimation,
        content = content,
    )
}
