package io.github.dortalor.coui.kmp.utils

import androidx.compose.runtime.withFrameNanos
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

/**
 * 这是一个扩展函数，它封装了“使用 onFrame 手动模拟一次弹簧回弹”的所有底层逻辑。
 * 它处理了帧循环、时间计算、协程挂起以及协程取消。
 *
 * @param startValue 回弹的初始值。
 * @param targetValue 回弹的目标值（静止点）。
 * @param initialVelocity 回弹的初始速度。
 * @param onFrame 告诉调用方每一帧的最新值，方便更新 offset 或 scale。
 * @param onSettle 动画结束（稳定或被取消）后执行的回调。
 */
suspend fun SpringEngine.runSettleAnimation(
    startValue: Float,
    targetValue: Float = 0f,
    initialVelocity: Float,
    onFrame: (Float) -> Unit,
    onSettle: () -> Unit
) {
    // 1. 初始化引擎
    this.start(
        start = startValue,
        target = targetValue,
        velocity = initialVelocity
    )

    // finally runs onSettle whether the spring settles, the coroutine is cancelled while waiting
    // for a frame, or step or onFrame throws.
    try {
        // 2. 进入帧循环
        var lastFrameTimeNanos = -1L
        while (coroutineContext.isActive) {
            val isFinished = withFrameNanos {
                // The first frame only records its timestamp, since there is no interval yet.
                // onFrame is first called on the second frame.
                if (lastFrameTimeNanos == -1L) {
                    lastFrameTimeNanos = it
                    false // 第一帧
                } else {
                    val durationNanos = it - lastFrameTimeNanos
                    // Converts nanoseconds to seconds, e.g. 16_666_667 ns gives dt ≈ 0.0167.
                    val dt = durationNanos / 1_000_000_000f
                    lastFrameTimeNanos = it

                    // 3. 计算下一步
                    val isFinished = this.step(dt)
                    // 4. 通知调用方
                    onFrame(this.currentPos.toFloat())

                    isFinished // 返回是否稳定
                }
            }

            if (isFinished) {
                // 弹簧已稳定，正常退出循环
                break
            }
        }

    } finally {
        // 5. 稳定（或被取消）后的清理工作
        onSettle()
    }
}
