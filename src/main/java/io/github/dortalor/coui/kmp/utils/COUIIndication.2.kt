package io.github.dortalor.coui.kmp.utils

import androidx.compose.animation.core.spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangedIgnoreConsumed

/**
 * COUI 默认交互层色值
 */
private val DefaultPressLight = Color(0x1F000000)
private val DefaultPressDark = Color(0x33FFFFFF)
private val DefaultHoverLight = Color(0x14000000)
private val DefaultHoverDark = Color(0x26FFFFFF)
private val DefaultFocusLight = Color(0x1F0080FF)
private val DefaultFocusDark = Color(0x331A8CFF)

fun defaultHoverLayerColor(isDark: Boolean): Color = if (isDark) DefaultHoverDark else DefaultHoverLight

fun defaultFocusLayerColor(isDark: Boolean): Color =
    if (isDark) DefaultFocusDark else DefaultFocusLight

/**
 * A damping ratio of 1 settles without overshoot.
 */
private val StateLayerSpring: SpringSpec<Float> = spring(
    dampingRatio = 1f,
    stiffness = 438.65f,
)

private val PressMinVisibleProgress = 0.7f

/** 将触摸事件桥接到 InteractionSource（Enter/Exit）。 */
fun Modifier.couiTouchFeedback(
    interactionSource: MutableInteractionSource,
    enabled: Boolean = true,
): Modifier {
    if (!enabled) return this
    return this.pointerInput(interactionSource) {
        awaitEachGesture {
            // 只观察不消费：只为“立即触发按压动画”。
            // 重点：不要声明任何 scroll/pan 变化逻辑，避免与外层滚动手势竞争。
            awaitFirstDown(requireUnconsumed = false)

            // 立即 emit（在任何滚动/点击判定之前）
            val press = COUITouchInteraction.Enter()
            interactionSource.tryEmit(press)

            // The finally block emits Exit even when the gesture coroutine is cancelled, such as
            // by a key change or leaving composition, so the press layer cannot stay on.
            try {
                // 持续观察直到抬起；若确认发生滚动，则提前收尾以恢复。
                do {
                    // Final pass runs after scrolling parents and clickables have seen the event,
                    // so their consumption is visible here and this handler never takes the
                    // gesture from them.
                    val event = awaitPointerEvent(pass = PointerEventPass.Final)

                    // 仅在“事件确实被别人消费”时退出，避免父容器 pan 预占。
                    val consumedByOther = event.changes.any { change ->
                        change.pressed &&
                                // 位移会带来 consumed=true，用 ignoreConsumed 看剩余位移判断
                                change.positionChangedIgnoreConsumed() &&
                                change.isConsumed
                    }
                    // Movement consumed by another handler, such as a scroll, ends the press
                    // before the finger lifts.
                    if (consumedByOther) {
                        break
                    }
                } while (event.changes.any { it.pressed })
            } finally {
                // 只释放 press，不触发 click。
                interactionSource.tryEmit(COUITouchInteraction.Exit(press))
            }
        }
    }
}

/**
 * 选中状态反馈的复用逻辑。
 */
@Composable
fun SelectedInteractionEffect(
    selected: Boolean,
    interactionSource: MutableInteractionSource,
) {
    // Keyed on the source, so a new source never gets an Unselect for a Select it did not receive.
    val holder = remember(interactionSource) { SelectInteractionHolder() }

    LaunchedEffect(selected, interactionSource) {
        val current = holder.select
        // Emits only on a real change, so repeated true or false values send nothing.
        if (selected && current == null) {
            // 手动实例化选中层
            val nextInteraction = COUISelectInteraction.Select()
            holder.select = nextInteraction
            interactionSource.emit(nextInteraction)
        } else if (!selected && current != null) {
            holder.select = null
            interactionSource.emit(COUISelectInteraction.Unselect(current))
        }
    }

    DisposableEffect(interactionSource) {
        // onDispose cannot suspend, hence tryEmit.
        onDispose {
            // 离开组合时清理选中层
            val current = holder.select
            if (current != null) {
                holder.select = null
                interactionSource.tryEmit(COUISelectInteraction.Unselect(current))
            }
        }
    }
}
