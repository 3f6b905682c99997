/*
 * Tracks one axis's over-scroll offset and moves it by touch drags, by a frame-driven spring back
 * to zero, and by a reverse fling that can hand leftover velocity back. Every change goes through
 * the offset setter, which calls onOffsetChanged only when the value actually differs. drag pushes
 * the offset with a resistance factor, while dragBack pulls it toward zero and reports how much
 * input it used. The two suspend functions share one scroller instance and need a frame clock in
 * their coroutine context for withFrameNanos. flingBack falls back to springBack whenever the
 * fling cannot carry the offset across zero.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.runtime.withFrameNanos
import kotlin.coroutines.coroutineContext
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlinx.coroutines.isActive

/**
 * 单轴（垂直 / 水平）的回弹过度滚动状态机。
 *
 * 通过拖拽、拖回、fling 与 spring-back 驱动 [offset] 更新，
 * 并在任意变更时回调 [onOffsetChanged] 通知外部。
 *
 * - 拖动阻力 / dragBack 缩放系数：见 [drag] / [dragBack]
 * - 反向 fling 与剩余速度转移：见 [flingBack]
 * - 回弹到 0 的动画：见 [springBack]
 */
class COUIOverScrollAxis(
    springBackTensionMultiple: Float,
    private val onOffsetChanged: (Float) -> Unit
) {
    /** 当前轴上的过度滚动偏移。任何写入都会立即通过 [onOffsetChanged] 通知外部。 */
    var offset: Float = 0f
        private set(value) {
            if (field != value) {
                field = value
                onOffsetChanged(value)
            }
        }

    /** spring-back 阶段复用的动画 driver。 */
    private val scroller = COUIReboundOverScroller(springBackTensionMultiple)

    fun reset() {
        offset = 0f
    }

    fun drag(delta: Float, range: Float) {
        if (delta == 0f || range <= 0f) return
        offset += COUIPhysicalAnimation.overScrollDragFactor(offset, range) * delta
    }

    /**
     * 把本帧的拖拽位移应用到回弹中的偏移上，复用主拖拽 [drag] 的同源阻力曲线。
     *
     * @return 本次消耗的位移；跨过 0 时只消耗回到 0 所需的部分。
     */
    fun dragBack(delta: Float, range: Float): Float {
        // The factor has a floor so that dividing by it below stays finite.
        if (delta == 0f || range <= 0f) return 0f
        val factor = COUIPhysicalAnimation.overScrollDragFactor(offset, range)
            .coerceAtLeast(MIN_DRAG_FACTOR)
        val effective = delta * factor
        // Example: offset 10, factor 0.5, delta -30 gives effective -15, which reaches past zero.
        // The offset is set to 0 and -10/0.5=-20 is returned, leaving -10 of the delta unconsumed
        // for the caller.
        return if (effective.absoluteValue >= offset.absoluteValue) {
            val consumed = -offset / factor
            offset = 0f
            consumed
        } else {
            offset += effective
            delta
        }
    }

    /**
     * 对当前 offset 执行阻尼弹回到 0。
     *
     * @param velocity 手指松开时的滚动速度；offset 为 0 时由其方向决定起始方向。
     * @param overFling 是否已飞出视距。为 true 时从 0 起步，并使用 overshoot 显示距离。
     * @param screenSize [overFling] 为 true 时使用，overshoot 归一化分母 (视距尺寸)。
     */
    suspend fun springBack(
        velocity: Float,
        overFling: Boolean,
        screenSize: Float
    ) {
        // Offsets within half a unit of zero round to 0, so the sign of velocity picks the
        // direction. When velocity is also 0, the offset snaps to 0 with no animation.
        val startOffset = if (overFling) 0f else offset
        val startOffsetInt = startOffset.roundToInt()
        val startVelocity = when {
            startOffsetInt != 0 -> startOffsetInt
            velocity > 0f -> 1
            velocity < 0f -> -1
            else -> 0
        }
        if (startVelocity == 0) {
            offset = 0f
            return
        }
        scroller.notifyEdgeReached(startVelocity, 0, 0, 0)
        scroller.setVelocity(velocity.toDouble())
        var lastNanos = -1L
        var running = true
        while (running && coroutineContext.isActive) {
            running = withFrameNanos { frameNanos ->
                val dt = if (lastNanos < 0L) FIRST_FRAME_INTERVAL_SEC else (frameNanos - lastNanos) / 1_000_000_000f
                lastNanos = frameNanos
                // update receives the frame time in milliseconds and the step in seconds. Its
                // result decides whether the loop asks for another frame.
                val stillRunning = scroller.update(frameNanos / 1_000_000L, dt)
                val position = scroller.getPosition().toFloat()
                offset = if (overFling) {
                    COUIPhysicalAnimation.overFlingDisplayDistance(position, screenSize)
                } else {
                    position
                }
                stillRunning
            }
        }
        // The offset is zeroed only when the animation ends on its own. Cancellation leaves the
        // last animated value in place.
        if (!running) offset = 0f
    }

    /**
     * 反向 fling 时使用物理滚动器驱动 offset 回到 0，并把穿过 0 后的剩余速度交还给调用方。
     *
     * @return offset 为 0 时原样返回 [velocity]；穿过 0 时返回剩余速度；否则弹回后返回 0。
     */
    suspend fun flingBack(velocity: Float): Float {
        val initialOffset = offset
        if (initialOffset == 0f) return velocity
        // A velocity pointing away from zero cannot bring the offset back, so the axis springs
        // back, and none of that velocity is returned.
        if (velocity == 0f || initialOffset.sign == velocity.sign) {
            springBack(velocity = 0f, overFling = false, screenSize = 0f)
            return 0f
        }
        var transferred = 0f
        var changedDirection = false
        scroller.runFling(
            initialOffset.roundToInt(),
            velocity.roundToInt()
        ) { position, leftVelocity ->
            if (position != 0.0 && position.sign == initialOffset.toDouble().sign) {
                offset = position.toFloat()
                true
            } else {
                offset = 0f
                transferred = leftVelocity.toFloat()
                changedDirection = true
                false
            }
        }
        if (changedDirection) return transferred
        // The fling lost its speed before reaching zero, so the spring finishes the return from
        // wherever the fling stopped.
        springBack(velocity = 0f, overFling = false, screenSize = 0f)
        return 0f
    }

    private companion object {
        const val FIRST_FRAME_INTERVAL_SEC = 0.008f
        const val MIN_DRAG_FACTOR = 0.004f
    }
}
