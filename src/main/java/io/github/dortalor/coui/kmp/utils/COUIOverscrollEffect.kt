/*
 * Implements a Compose OverscrollEffect that lets a user drag pull content past its scroll bounds
 * on two separate axes and then springs it back. applyToScroll first lets a drag shrink any offset
 * pointing the other way, passes the rest to the scroller, and turns whatever the scroller leaves
 * into new overscroll. applyToFling releases that offset by a reverse fling or a spring back,
 * hands the remaining velocity to the scroller, and bounces off the edge with whatever velocity is
 * still left. The host fills in the lambdas for placement, haptics, animation launching and state
 * lookup; while one is null its action is skipped. Vertical handling gives way whenever a
 * pull-to-refresh state is present and not Idle.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.foundation.OverscrollEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Velocity

import io.github.dortalor.coui.kmp.basic.PullToRefreshState
import io.github.dortalor.coui.kmp.basic.RefreshState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.sign

class COUIOverscrollEffect(
    private val edgeHapticEnabled: Boolean = true
) : OverscrollEffect {

    // 脏检查常量
    private val offsetThreshold = 1.0f

    /**
     * Placement is invalidated only when the rounded offset changes. For example, 3.4 followed by
     * 3.2 both round to 3, so the second update triggers nothing.
     */
    private val axisX = COUIOverScrollAxis(
        springBackTensionMultiple = HorizontalSpringBackTensionMultiple,
        onOffsetChanged = apply@{ offset ->
            val newOffset = kotlin.math.round(offset)
            if (newOffset != lastPlacedOffsetX) {
                lastPlacedOffsetX = newOffset
                invalidateNodePlacement?.invoke()
            }
        }
    )

    private val axisY = COUIOverScrollAxis(
        springBackTensionMultiple = VerticalSpringBackTensionMultiple,
        onOffsetChanged = apply@{ offset ->
            val newOffset = kotlin.math.round(offset)
            if (newOffset != lastPlacedOffsetY) {
                lastPlacedOffsetY = newOffset
                invalidateNodePlacement?.invoke()
            }
        }
    )

    override val node: DelegatableNode = COUIOverscrollEffectNode(this)

    private var lastPlacedOffsetX = 0f
    private var lastPlacedOffsetY = 0f

    internal var invalidateNodePlacement: (() -> Unit)? = null

    /**
     * These ranges are passed as the range to drag and dragBack, and as screenSize to springBack.
     * They stay 0 until something assigns them.
     */
    internal var scrollRangeH: Float = 0f
    internal var scrollRangeV: Float = 0f

    internal val offsetX: Float get() = axisX.offset
    internal val offsetY: Float get() = axisY.offset

    internal var performEdgeHaptic: (() -> Unit)? = null
    internal var getOverScrollState: (() -> OverScrollState?)? = null
    internal var getPullToRefreshState: (() -> PullToRefreshState?)? = null
    /**
     * When this is null, startSpringBack and startReverseFling return null and no animation runs.
     */
    internal var launchAnimation: ((suspend CoroutineScope.() -> Unit) -> Job)? = null

    /** 复用判断是否需要下拉刷新让路 */
    private fun shouldBypassForPullToRefreshY(): Boolean {
        val pullState = getPullToRefreshState?.invoke()
        // A null getter or a null state means no bypass, so normal overscroll handling applies.
        return pullState != null && pullState.refreshState != RefreshState.Idle
    }

    /**
     * With the 1f threshold, sub-pixel leftovers do not count as overscroll.
     */
    override val isInProgress: Boolean
        get() = kotlin.math.abs(offsetX) > offsetThreshold || kotlin.math.abs(offsetY) > offsetThreshold

    private var animationJobY: Job? = null
    private var animationJobX: Job? = null

    // 累加实际拖拽距离（而非速度），防止快速轻点触发震动
    private var dragTravelX = 0f
    private var dragTravelY = 0f

    internal fun resetAll() {
        axisX.reset()
        axisY.reset()
        val state = getOverScrollState?.invoke()
        // The flag is written only when it actually changes, which avoids redundant state writes.
        if (state != null && state.isOverScrollActive) state.isOverScrollActive = false
    }

    /** 滚动层消耗了与偏移同向的滚动时，立即反向拖拽抵消残留的 overscroll 偏移。 */
    private fun unwindStaleOffset(axis: COUIOverScrollAxis, consumedDelta: Float, range: Float) {
        // Example: with offset +20 and the scroller consuming +5 (same sign), dragBack(-5) pulls
        // the offset back toward zero. A consumed value of 0 or of opposite sign leaves the axis
        // alone.
        if (kotlin.math.abs(axis.offset) > offsetThreshold
            && consumedDelta != 0f && sign(consumedDelta) == sign(axis.offset)
        ) {
            axis.dragBack(-consumedDelta, range)
        }
    }

    private fun startSpringBack(
        axis: COUIOverScrollAxis,
        velocity: Float,
        overFling: Boolean,
        screenSize: Float
    ): Job? {
        // A settled offset inside the threshold is snapped to zero with reset instead of
        // animating. The returned null then clears the caller's stored job.
        if (!overFling && kotlin.math.abs(axis.offset) <= offsetThreshold) {
            axis.reset()
            return null
        }
        return launchAnimation?.invoke {
            axis.springBack(velocity = velocity, overFling = overFling, screenSize = screenSize)
            // Runs after the animation finishes, so the active flag drops once the offset returns
            // to rest.
            updateOverScrollState()
        }
    }

    private fun updateOverScrollState() {
        val state = getOverScrollState?.invoke() ?: return
        val active = isInProgress
        if (state.isOverScrollActive != active) state.isOverScrollActive = active
    }

    override fun applyToScroll(
        delta: Offset,
        source: NestedScrollSource,
        performScroll: (Offset) -> Offset
    ): Offset {
        // 如果不是用户输入（比如代码触发的滚动），直接放行
        if (source != NestedScrollSource.UserInput) {
            // Non-user scrolls, such as fling frames, get the whole delta and never grow the
            // overscroll. They can only unwind an offset that is not being animated.
            val consumedScroll = performScroll.invoke(delta)
            // 仅在非动画状态下展开滚动回弹
            if (animationJobY?.isActive != true) unwindStaleOffset(axisY, consumedScroll.y, scrollRangeV)
            if (animationJobX?.isActive != true) unwindStaleOffset(axisX, consumedScroll.x, scrollRangeH)
            updateOverScrollState()
            return consumedScroll
        }

        // 下拉刷新让路：状态机非空闲时 Y 轴全直通
        val bypassY = shouldBypassForPullToRefreshY()

        // 累加拖拽距离（用于 applyToFling 判断手指是否真实移动过）
        dragTravelX += delta.x
        dragTravelY += delta.y

        // A new drag takes over the offset from any running animation. Under bypass, the Y
        // animation is left running.
        if (!bypassY) animationJobY?.cancel()
        animationJobX?.cancel()

        // 方向与回弹偏移相反时，先主动消减回弹偏移
        var effDeltaY = delta.y
        var intermediateY = 0f
        if (!bypassY && kotlin.math.abs(axisY.offset) > offsetThreshold) {
            // Example: with offsetY = 30 and delta.y = -10, dragBack absorbs part or all of the
            // -10. If it returns -10, effDeltaY becomes 0 and the scroller receives nothing on Y.
            if (delta.y != 0f && sign(delta.y) != sign(axisY.offset)) {
                intermediateY = axisY.dragBack(delta.y, scrollRangeV)
                effDeltaY = delta.y - intermediateY
            }
        }

        var effDeltaX = delta.x
        var intermediateX = 0f
        if (kotlin.math.abs(axisX.offset) > offsetThreshold) {
            if (delta.x != 0f && sign(delta.x) != sign(axisX.offset)) {
                intermediateX = axisX.dragBack(delta.x, scrollRangeH)
                effDeltaX = delta.x - intermediateX
            }
        }

        val availableDelta = Offset(effDeltaX, effDeltaY)
        val consumedScroll = performScroll.invoke(availableDelta)

        // This is what the scroller refused, for instance because it is already at its edge. It
        // becomes new overscroll below.
        val unconsumedDelta = availableDelta - consumedScroll

        // 滚动层实际消耗了滚动时，反向抵消残留的 overscroll 偏移；
        // 下拉刷新让路且 Y 轴动画运行中时不干预 Y 轴。
        if (!(bypassY && animationJobY?.isActive == true)) {
            unwindStaleOffset(axisY, consumedScroll.y, scrollRangeV)
        }
        unwindStaleOffset(axisX, consumedScroll.x, scrollRangeH)

        // Under bypass, the Y leftover is neither absorbed here nor counted in the return value,
        // so it stays available to pull-to-refresh.
        if (unconsumedDelta.y != 0f && !bypassY) {
            axisY.drag(unconsumedDelta.y, scrollRangeV)
        }
        if (unconsumedDelta.x != 0f) {
            axisX.drag(unconsumedDelta.x, scrollRangeH)
        }
        updateOverScrollState()

        // 返回总消耗值 = performScroll 消耗 + 中间反弹消耗 + 新增 Over-scroll 押出消耗
        return Offset(
            x = consumedScroll.x + intermediateX + unconsumedDelta.x,
            y = consumedScroll.y + intermediateY + (if (bypassY) 0f else unconsumedDelta.y)
        )
    }

    /**
     * 启动一段反向收拢动画，结束后通过 onLeftover 回传剩余速度。
     */
    private fun startReverseFling(
        axis: COUIOverScrollAxis,
        velocity: Float,
        onLeftover: (Float) -> Unit
    ): Job? {
        return launchAnimation?.invoke {
            onLeftover(axis.flingBack(velocity))
            updateOverScrollState()
        }
    }

    /**
     * The method snapshots the offsets, releases them with animations, waits for any reverse
     * fling, forwards the leftover velocity to the scroller, and then starts an edge bounce with
     * whatever the scroller could not use.
     */
    override suspend fun applyToFling(velocity: Velocity, performFling: suspend (Velocity) -> Velocity) {
        val hasOverScrollY = kotlin.math.abs(offsetY) > offsetThreshold
        val hasOverScrollX = kotlin.math.abs(offsetX) > offsetThreshold

        // An existing Y offset is still released even while refresh is active. The bypass applies
        // only when there is nothing to release.
        val bypassY = shouldBypassForPullToRefreshY() && !hasOverScrollY

        // 下拉刷新让路时 Y 轴不处理过度滚动
        val handleOverScrollY = hasOverScrollY && !bypassY

        // 用累积拖拽距离判断手指是否真实移动过
        val hasRealDrag = kotlin.math.abs(dragTravelX) >= 10f || kotlin.math.abs(dragTravelY) >= 10f
        // The travel sums are signed. Moving +8 then -8 gives 0, which is below 10, so no haptic
        // fires. The reset lets each gesture start counting from zero.
        dragTravelX = 0f
        dragTravelY = 0f

        animationJobY?.cancel()
        animationJobX?.cancel()
        // 震动仅在真实拖拽过 + 松手时确实处于过度滚动状态时触发
        val wasOverScrolled = handleOverScrollY || hasOverScrollX
        if (wasOverScrolled && hasRealDrag && edgeHapticEnabled) performEdgeHaptic?.invoke()
        var postVelocity = velocity

        var flingBackJobY: Job? = null
        var flingBackJobX: Job? = null
        var leftoverY = 0f
        var leftoverX = 0f

        if (handleOverScrollY) {
            if (COUIOverScrollRelease.isReverseFling(offsetY, velocity.y)) {
                // The leftover velocity comes back through the callback once flingBack completes.
                flingBackJobY = startReverseFling(axisY, velocity.y) { leftoverY = it }
                animationJobY = flingBackJobY
            } else {
                // 否则以换算后的速度回弹到边界
                val reboundVelocity = COUIOverScrollRelease.springBackVelocity(offsetY, velocity.y)
                animationJobY = startSpringBack(axisY, reboundVelocity, false, scrollRangeV)
            }
            // The scroller gets no Y fling while the Y overscroll is being released.
            postVelocity = Velocity(x = postVelocity.x, y = 0f)
        }

        if (hasOverScrollX) {
            if (COUIOverScrollRelease.isReverseFling(offsetX, velocity.x)) {
                flingBackJobX =
                    startReverseFling(axisX, velocity.x) { leftoverX = it }
                animationJobX = flingBackJobX
            } else {
                val reboundVelocity = COUIOverScrollRelease.springBackVelocity(offsetX, velocity.x)
                animationJobX = startSpringBack(axisX, reboundVelocity, false, scrollRangeH)
            }
            postVelocity = Velocity(x = 0f, y = postVelocity.y)
        }

        val hasFlingBack = flingBackJobY != null || flingBackJobX != null
        if (hasFlingBack) {
            // Waiting here lets the leftover velocity be passed on to performFling. A drag that
            // starts meanwhile cancels these jobs in applyToScroll.
            flingBackJobY?.join()
            flingBackJobX?.join()
            // 反向收拢被取消 → 丢弃当次手势
            if (flingBackJobY?.isCancelled == true || flingBackJobX?.isCancelled == true) {
                updateOverScrollState()
                return
            }
            // For axes that ran a reverse fling, the leftover replaces the zeroed velocity. The
            // other axes keep their current value.
            postVelocity = Velocity(
                x = if (flingBackJobX != null) leftoverX else postVelocity.x,
                y = if (flingBackJobY != null) leftoverY else postVelocity.y
            )
        }

        val consumedVelocity = performFling.invoke(postVelocity)
        val unconsumedVelocity = postVelocity - consumedVelocity

        // 惯性滚动到达边界时，以剩余速度 (>1f) 触发越界回弹
        val overflowedY = !bypassY && kotlin.math.abs(offsetY) <= offsetThreshold && animationJobY?.isActive != true
        val overflowedX = kotlin.math.abs(offsetX) <= offsetThreshold && animationJobX?.isActive != true
        var snapBounced = false
        if (overflowedY && kotlin.math.abs(unconsumedVelocity.y) > 1f) {
            animationJobY = startSpringBack(axisY, unconsumedVelocity.y, true, scrollRangeV)
            snapBounced = true
        }
        if (overflowedX && kotlin.math.abs(unconsumedVelocity.x) > 1f) {
            animationJobX = startSpringBack(axisX, unconsumedVelocity.x, true, scrollRangeH)
            snapBounced = true
        }
        // 越界回弹时震动；松手时已处于过度滚动且未经反向收拢时不再重复震动
        if (snapBounced && (!wasOverScrolled || hasFlingBack) && edgeHapticEnabled) performEdgeHaptic?.invoke()
        // Final sync, so the shared state matches any bounce or snap that was just started.
        updateOverScrollState()
    }

    private companion object {
        @Deprecated("已弃用")
        const val MIN_OVER_FLING_VELOCITY = 1f
    }
}
