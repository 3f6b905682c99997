/*
 * Drives a chain of per-row spring offsets plus one shared overscroll offset for a scrollable
 * list. It reacts to user drags reported through nested scrolling. While the list cannot scroll
 * further in the drag direction, the damped drag distance is turned into per-row offsets in
 * current through transCalculator, and overScrollBy moves the overscroll axis. On touch up,
 * startRebound seeds the spring arrays from current and starts a frame loop. Each frame,
 * advanceSystem steps the active springs with fixed-step RK4, and onSpringUpdate passes each
 * position to its neighbours as their new target. translationOf reads the result and observes the
 * frame counter, so callers refresh whenever anything moves.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Velocity
import io.github.dortalor.coui.kmp.utils.COUIOverScrollAxis
import io.github.dortalor.coui.kmp.utils.HorizontalSpringBackTensionMultiple
import io.github.dortalor.coui.kmp.utils.VerticalSpringBackTensionMultiple
import kotlin.math.abs
import kotlin.math.sign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds all drag and spring state for one list; row arrays are indexed from the stretched edge,
 * not by list row.
 */
class SpringChainState internal constructor(
    private val scrollableState: ScrollableState,
    private val scope: CoroutineScope,
    private val target: SpringChainTarget,
) {
    private companion object {
        /**
         * 物理积分固定步长（秒）。
         *
         * 弹簧积分统一使用定步长，避免不同刷新率和掉帧导致的步数差异；真正的渲染驱动仍由 [withFrameNanos] 完成。
         */
        const val SOLVER_TIMESTEP_SEC = 0.001

        /**
         * 长时间卡顿时单帧允许补进的最大时间（秒）。
         *
         * 超过该值后仅积分这么多时间，将单帧步数限制在 0.064/0.001=64。
         */
        const val MAX_DELTA_TIME_SEC = 0.064

        /** 阻尼距离上限的换算因子。 */
        const val MAX_DISTANCE_FACTOR = 0.25f

        /** 阻尼计算时取视口长度的比例。 */
        const val MAX_DISTANCE_RATIO = 0.5f

        /** 过度滚动范围相对窗口尺寸的比例。 */
        const val OVER_SCROLL_DIST_FACTOR = 0.3f

        /** 速度与位移差低于该值时视为静止。 */
        const val REST_THRESHOLD = 0.1
        /**
         * Weight of the RK4 averaging step.
         */
        const val ONE_SIXTH = 0.16666666666666666

        /** 将 Origami 张力值换算为弹簧刚度。 */
        fun tensionFromOrigami(value: Double): Double =
            if (value != 0.0) (value - 30.0) * 3.62 + 194.0 else 0.0

        /** 将 Origami 摩擦值换算为阻尼系数。 */
        fun frictionFromOrigami(value: Double): Double =
            if (value != 0.0) (value - 8.0) * 3.0 + 25.0 else 0.0
    }

    /**
     * Number of array slots in use, clamped to capacity by updateMoveTranslation.
     */
    private var rows = 0
    /**
     * Edge the arrays are indexed from; null means no row offsets, so translationOf returns only
     * the overscroll offset.
     */
    private var arrayEdge: SpringChainEdge? = null
    /**
     * Last row index captured during an End pull; translationOf maps row to index as arrayLastRow
     * - row.
     */
    private var arrayLastRow = 0
    /**
     * Damped drag distance produced by formalDistance from rawDistance.
     */
    private var curDistance = 0f
    /**
     * Signed sum of drag deltas, reset to zero whenever the list can still scroll.
     */
    private var rawDistance = 0f
    /**
     * True while the latest pre-scroll pushed past an edge; onTouchUp only rebounds an edge pull
     * when this is set.
     */
    private var pulling = false
    /**
     * Set on touch down when a running rebound was frozen, so the next move or touch up picks up
     * those frozen offsets.
     */
    private var hasReleasedSpring = false
    /**
     * Non-null once any rebound has started; startRebound(null) returns early until then.
     */
    private var lastReboundEdge: SpringChainEdge? = null
    private var rtl = false
    /**
     * Overscroll limit passed to the axis, equal to 0.3 of the window size along the scroll axis.
     */
    private var overScrollRange = 0f

    var isVertical: Boolean = true
        private set

    // 弹簧参数预先换算为内部单位数值
    private var mainTension = tensionFromOrigami(SpringChainDefaults.mainTension.toDouble())
    private var mainFriction = frictionFromOrigami(SpringChainDefaults.mainFriction.toDouble())
    private var attachmentTension = tensionFromOrigami(SpringChainDefaults.attachmentTension.toDouble())
    private var attachmentFriction = frictionFromOrigami(SpringChainDefaults.attachmentFriction.toDouble())
    private var transCalculator: SpringChainTransCalculator = SpringChainDefaults.transCalculator
    private var accumulate = true
    private var capacity = SpringChainDefaults.maxRows

    // 物理模拟状态
    private var current = FloatArray(capacity)
    private var last = FloatArray(capacity)
    private var position = DoubleArray(capacity)
    private var velocity = DoubleArray(capacity)
    /**
     * State before the last full solver step, used to interpolate the leftover fraction of a step.
     */
    private var previousPosition = DoubleArray(capacity)
    private var previousVelocity = DoubleArray(capacity)
    private var tempPosition = DoubleArray(capacity)
    private var tempVelocity = DoubleArray(capacity)
    private var endValue = DoubleArray(capacity)
    private var startValue = DoubleArray(capacity)
    /**
     * Leftover seconds per spring smaller than one solver step, carried into the next frame.
     */
    private var accumulator = DoubleArray(capacity)

    /**
     * Whether the spring was at rest after its previous step; two rests in a row skip the step
     * entirely.
     */
    private var wasAtRest = BooleanArray(capacity)

    /**
     * Springs stepped by advanceSystem; setEndValue turns a spring back on when its target
     * changes.
     */
    private var active = BooleanArray(capacity)
    private var appliedEdge: SpringChainEdge? = null // 仅标记"拉伸中"

    // 由弹簧更新递增的渲染版本号。
    // 位移数组保持普通数组，该整型值是读取方唯一的 Snapshot 输入。
    private var frame by mutableIntStateOf(0)

    /**
     * Set between onTouchDown and onTouchUp; onPreScroll ignores input outside it.
     */
    private var touching = false
    /**
     * Direction multiplier applied to current in translationOf, so offsets follow reversed or RTL
     * layouts.
     */
    private var axisSign = 1f
    private var overScrollSign = 1f
    /**
     * Fallback edge when updateMoveTranslation is called with no overflow edge and no arrayEdge
     * yet.
     */
    private var lastMoveEdge = SpringChainEdge.End
    /**
     * Index of the spring that targets zero; -1 until the first rebound, which makes
     * onSpringUpdate propagate nothing.
     */
    private var controlIndex = -1
    /**
     * Each axis bumps frame when it moves, so translationOf sees overscroll changes as well.
     */
    private val overScrollY = COUIOverScrollAxis(VerticalSpringBackTensionMultiple) { frame++ }
    private val overScrollX = COUIOverScrollAxis(HorizontalSpringBackTensionMultiple) { frame++ }
    /**
     * Picks the axis from isVertical, which configure and onPreScroll refresh from target.
     */
    private val overScroll: COUIOverScrollAxis get() = if (isVertical) overScrollY else overScrollX

    private var reboundJob: Job? = null
    private var overScrollJob: Job? = null
    /**
     * Set on touch up when a pull or overscroll was active; onPreFling then consumes the whole
     * fling.
     */
    private var releasedFromPull = false

    fun isRunning(): Boolean = reboundJob?.isActive == true

    /**
     * Reallocates every array and drops any offsets, so configure calls it only while no rebound
     * is running.
     */
    private fun resize(newCap: Int) {
        capacity = newCap
        current = FloatArray(newCap)
        last = FloatArray(newCap)
        position = DoubleArray(newCap); velocity = DoubleArray(newCap)
        previousPosition = DoubleArray(newCap); previousVelocity = DoubleArray(newCap)
        tempPosition = DoubleArray(newCap); tempVelocity = DoubleArray(newCap)
        endValue = DoubleArray(newCap); startValue = DoubleArray(newCap)
        accumulator = DoubleArray(newCap)
        wasAtRest = BooleanArray(newCap); active = BooleanArray(newCap)
        rows = 0; arrayEdge = null; frame++
    }

    /**
     * Example with End edge, arrayLastRow 9 and rows 5: row 9 reads index 0 and row 4 gives index
     * 5, which is out of range, so row 4 gets only the overscroll offset.
     */
    fun translationOf(row: Int): Float {
        // 读取版本号，使调用方随弹簧更新而刷新
        frame
        // 所有行共享同一过度滚动偏移。
        val over = overScroll.offset * overScrollSign
        val edge = arrayEdge ?: return over
        val k = if (edge == SpringChainEdge.Start) row else arrayLastRow - row
        return (if (k in 0..<rows) current[k] * axisSign else 0f) + over
    }

    /**
     * Converts spring values to internal units and reads axis and window size; maxRows below 1
     * becomes 1.
     */
    internal fun configure(
        mainTension: Float,
        mainFriction: Float,
        attachmentTension: Float,
        attachmentFriction: Float,
        maxRows: Int,
        transCalculator: SpringChainTransCalculator,
        accumulate: Boolean,
        layoutDirection: LayoutDirection,
        windowSize: IntSize,
    ) {
        this.mainTension = tensionFromOrigami(mainTension.toDouble())
        this.mainFriction = frictionFromOrigami(mainFriction.toDouble())
        this.attachmentTension = tensionFromOrigami(attachmentTension.toDouble())
        this.attachmentFriction = frictionFromOrigami(attachmentFriction.toDouble())
        this.transCalculator = transCalculator
        this.accumulate = accumulate
        rtl = layoutDirection == LayoutDirection.Rtl
        isVertical = target.isVertical
        val overScrollSize = if (isVertical) windowSize.height else windowSize.width
        overScrollRange = overScrollSize * OVER_SCROLL_DIST_FACTOR

        val safeCapacity = maxRows.coerceAtLeast(1)
        // Capacity changes only when it differs and no rebound is running, otherwise the old size
        // stays.
        if (safeCapacity != capacity && !isRunning()) resize(safeCapacity)
    }

    internal val nestedScrollConnection = object : NestedScrollConnection {

        /**
         * 处理拉伸链接手势的核心逻辑。
         *
         * 1. 累加原始位移 (rawDistance)，并计算经过阻尼修正的位移 (curDistance)。
         * 2. 如果列表已无法继续向该方向滚动，
         *    通过 `updateMoveTranslation` 更新各行的拉伸位移。
         * 3. 否则清零原始位移，并在需要时撤销拉伸位移。
         */
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Only user drags during a touch are handled; flings and programmatic scrolls pass
            // through untouched.
            if (!touching || source != NestedScrollSource.UserInput) return Offset.Zero
            isVertical = target.isVertical
            // A zero delta on the active axis returns early.
            val delta = (if (isVertical) available.y else available.x).takeIf { it != 0f } ?: return Offset.Zero
            // The sign is flipped when exactly one of reverse layout or horizontal RTL holds, so d
            // is measured in content order.
            val reverse = target.isReverseLayout != (!isVertical && rtl)
            val sign = if (reverse) -1f else 1f
            val d = delta * sign

            rawDistance += d
            curDistance = formalDistance(rawDistance, curDistance)
            // A positive distance with no room to scroll backward means pulling at the start edge;
            // a negative one with no room forward means the end edge.
            val overflowEdge = when {
                curDistance > 0f && !scrollableState.canScrollBackward -> SpringChainEdge.Start
                curDistance < 0f && !scrollableState.canScrollForward -> SpringChainEdge.End
                else -> null
            }

            val attached = if (overflowEdge != null) {
                axisSign = sign
                updateMoveTranslation(curDistance, overflowEdge)
                true.also { pulling = true }
            } else {
                // The drag belongs to the list again, so the stretch distance starts over from
                // zero.
                rawDistance = 0f
                // Recomputes the rows at distance zero on the previous edge when a stretch or
                // frozen spring is showing.
                if (hasReleasedSpring || pulling) updateMoveTranslation(0f, null)
                (pulling).also { pulling = false }
            }
            val remaining = overScrollBy(d, sign, overflowEdge)
            // The whole delta is consumed when a stretch or overscroll took it, so the list itself
            // does not scroll.
            return if (attached || remaining) available else Offset.Zero
        }

        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            return super.onPostScroll(consumed, available, source)
        }

        override suspend fun onPreFling(available: Velocity): Velocity {
            // After a pull release the fling is swallowed; otherwise the list keeps it.
            return if (releasedFromPull) available else Velocity.Zero
        }

        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            return super.onPostFling(consumed, available)
        }
    }

    /**
     * 处理列表越过滚动边界后的过度滚动：反向拖动时回收已有偏移，向外拖动时继续拉伸。
     * 返回是否处理了该位移。
     */
    private fun overScrollBy(d: Float, sign: Float, overflowEdge: SpringChainEdge?): Boolean {
        // Example: with offset 20 and d of -5 the signs differ, so dragBack shrinks the offset
        // whatever the edge state.
        val overScroll = overScroll
        val edgeOver = overScroll.offset
        if (edgeOver != 0f && d.sign != edgeOver.sign) {
            overScrollJob?.cancel(); overScroll.dragBack(d, overScrollRange); return true
        }
        // A null edge never continues the overscroll, so the method returns false.
        val continueOver = overflowEdge.let { e ->
            (e == SpringChainEdge.Start && d > 0f) || (e == SpringChainEdge.End && d < 0f)
        }
        if (!continueOver) return false
        overScrollJob?.cancel()
        // The sign is stored only when the overscroll grows.
        overScrollSign = sign
        overScroll.drag(d, overScrollRange)
        return true
    }

    /**
     * Must run before drags, since onPreScroll needs touching; clears the distances of the
     * previous gesture.
     */
    internal fun onTouchDown() {
        touching = true
        rawDistance = 0f
        curDistance = 0f
        pulling = false
        releasedFromPull = false
        overScrollJob?.cancel()
        // Records whether a rebound was running and freezes it in place, so the user grabs the
        // rows where they are.
        if (isRunning().also { hasReleasedSpring = it }) releaseSpring()
    }

    internal fun onPointerCountChanged() {
        // Continues from the shown damped distance, so a new pointer does not jump to the undamped
        // sum.
        rawDistance = curDistance
    }

    /**
     * 处理用户抬手的结束响应。
     *
     * 根据抬手时是否在边缘拉伸来决定是否触发回弹（Rebound），
     * 并让过度滚动的偏移弹回。
     */
    internal fun onTouchUp() {
        // A second touch up without a touch down is ignored.
        if (!touching) return
        touching = false
        curDistance = formalDistance(rawDistance, curDistance)
        when {
            // Rebounds from an edge only if that edge is still being pulled; otherwise a frozen
            // spring, if any, animates back.
            curDistance > 0f && !scrollableState.canScrollBackward && pulling -> startRebound(SpringChainEdge.Start)
            curDistance < 0f && !scrollableState.canScrollForward && pulling -> startRebound(SpringChainEdge.End)
            hasReleasedSpring -> startRebound(null)
        }
        val overScroll = overScroll
        // Read before pulling is cleared below, so onPreFling can swallow the following fling.
        releasedFromPull = pulling || overScroll.offset != 0f
        pulling = false
        if (overScroll.offset != 0f) {
            overScrollJob?.cancel()
            // Animates the overscroll offset back to zero in its own job, separate from the row
            // rebound.
            overScrollJob = scope.launch { overScroll.springBack(0f, false, 0f) }
        }
    }

    /**
     * 对原始拖动距离施加阻尼。
     *
     * 方向改变（`lastD * d <= 0f`）时直接采用新距离；
     * 否则随已拉伸的距离接近上限而逐渐减小增量。
     */
    private fun formalDistance(d: Float, lastD: Float): Float {
        // Example: viewport 1000 and no rows gives maxD 500 and n 2000; lastD 400 and d 410 give
        // factor 0.8, so the result is 408.
        return if (lastD * d <= 0f) d else {
            val maxD = target.viewportLength() * 0.5f
            // The first row's base offset uses up part of the budget, so a frozen stretch leaves
            // less room.
            val n = (maxD - (if (rows > 0) abs(last[0]) else 0f))
                .div(MAX_DISTANCE_FACTOR).coerceAtLeast(0f).coerceAtMost(maxD / MAX_DISTANCE_FACTOR)
            lastD + (d - lastD) * (1f - abs(lastD / n)).coerceIn(0f, 1f)
        }
    }

    /**
     * 按拖动距离 `d` 计算每行的位移并写入 `current`。
     * 拉伸边缘改变时清空 `last`。
     */
    private fun updateMoveTranslation(d: Float, overflowEdge: SpringChainEdge?) {
        // Uses the new overflow edge, else the edge already in use, else the last edge that was
        // pulled.
        val direction = overflowEdge ?: arrayEdge ?: lastMoveEdge
        if (overflowEdge != null) lastMoveEdge = overflowEdge
        // Base offsets from another edge are indexed the other way round, so they are cleared.
        if (arrayEdge != direction) {
            arrayEdge = direction; last.fill(0f)
        }
        val arrayLast = target.lastRowIndex()
        if (direction == SpringChainEdge.End) arrayLastRow = arrayLast
        val fromEnd = direction == SpringChainEdge.End

        // Rows beyond capacity get no offset.
        rows = (arrayLast + 1).coerceIn(0, capacity)
        appliedEdge = direction
        // For End, slot i asks the calculator for index i + 1.
        val indexOffset = if (fromEnd) 1 else 0

        var acc = 0f
        var j = 0
        var i = 0
        with(transCalculator) {
            while (i < rows) {
                val k = i + indexOffset
                // With accumulate, slot i adds up all calculator steps up to its index; j carries
                // across slots so each index is computed once. Steps 3, 2, 1 give 3, 5, 6.
                val step = if (accumulate) {
                    while (j <= k) {
                        acc += getTrans(j++, d, direction)
                    }
                    acc
                } else getTrans(k, d, direction)
                current[i] = last[i] + step
                i++
            }
        }
        frame++
    }

    /**
     * Freezes every spring at its current position with zero velocity and a target equal to that
     * position.
     */
    private fun releaseSpring() {
        reboundJob?.cancel()
        reboundJob = null
        var i = 0
        while (i < rows) {
            val v = position[i]
            // appliedEdge is still set here, so current and last take the frozen position and the
            // rows stay where they were.
            onSpringUpdate(i)
            endValue[i] = v; tempPosition[i] = v
            velocity[i] = 0.0; startValue[i] = v
            active[i] = false; i++
        }

        // Cleared afterwards so later spring updates stop writing into current until a stretch is
        // applied again.
        appliedEdge = null
        frame++
    }

    /**
     * 从当前位移启动回弹。
     *
     * 选出控制弹簧，其余弹簧以相邻行为目标依次跟随，
     * 动画由 [withFrameNanos] 逐帧推进。
     */
    private fun startRebound(overFlowEdge: SpringChainEdge?) {
        // No arrays are indexed yet, so there is nothing to animate.
        val edge = arrayEdge ?: return
        // A rebound without an edge is only allowed after an earlier rebound.
        if (overFlowEdge == null && lastReboundEdge == null) return
        lastReboundEdge = edge

        appliedEdge = edge
        if (rows == 0) return
        // Starts every spring at its shown offset with zero velocity and copies it into last as
        // the new base.
        var i = 0
        while (i < rows) {
            val v = current[i]; position[i] = v.toDouble(); startValue[i] = v.toDouble()
            velocity[i] = 0.0; tempPosition[i] = v.toDouble(); tempVelocity[i] = 0.0
            accumulator[i] = 0.0; wasAtRest[i] = false; active[i] = true
            last[i] = current[i]; i++
        }
        // The control spring is the first slot with a non-negative position, scanning from slot 0
        // for Start and from the last slot for End; if none qualifies, the far end is used.
        var control = -1
        if (edge == SpringChainEdge.Start) {
            var row = 0
            while (row < rows) {
                if (position[row] >= 0.0) {
                    control = row; break
                }; row++
            }
            if (control == -1) control = rows - 1
        } else {
            var row = rows - 1
            while (row >= 0) {
                if (position[row] >= 0.0) {
                    control = row; break
                }; row--
            }
            if (control == -1) control = 0
        }
        controlIndex = control
        // The control spring targets zero and each other spring targets its neighbour toward the
        // control. With control 2 of 5: slot 0 follows 1, slot 1 follows 2, slot 3 follows 2 and
        // slot 4 follows 3.
        var row = 0
        while (row < rows) {
            endValue[row] = if (row == control) 0.0
            else if (row < control) position[row + 1] else position[row - 1]; row++
        }
        frame++

        reboundJob?.cancel()
        // The first frame only sets the start time; each later frame passes the elapsed
        // milliseconds until advanceSystem reports all springs at rest.
        reboundJob = scope.launch {
            var last = withFrameNanos { it }
            while (true) {
                val now = withFrameNanos { it }
                val dt = (now - last) / 1_000_000.0
                last = now
                if (!advanceSystem(dt)) break
            }
        }
    }

    /**
     * 将所有活动弹簧推进一帧（`dt` 为毫秒）。
     *
     * 返回是否仍有弹簧未静止。
     */
    private fun advanceSystem(dt: Double): Boolean {
        var anyEq = false
        // Springs are stepped starting from the stretched edge, so neighbours read targets already
        // updated this frame.
        val top = arrayEdge != SpringChainEdge.End
        var k = 0
        while (k < rows) {
            val i = if (top) k else rows - 1 - k
            if (active[i]) {
                if (isAtRest(i)) {
                    active[i] = false
                } else {
                    // dt is given in milliseconds, while the solver works in seconds.
                    advanceSpring(i, dt / 1000.0)
                    anyEq = true
                }
            }
            k++
        }
        frame++

        return anyEq || hasActiveSpring()
    }

    private fun hasActiveSpring(): Boolean {
        for (i in 0..<rows) if (active[i] && !isAtRest(i)) return true
        return false
    }

    /**
     * The control spring uses the main values and all others the attachment values.
     */
    private fun tension ( i : Int ) = if (i == controlIndex) mainTension else attachmentTension

    private fun friction ( i : Int ) = if (i == controlIndex) mainFriction else attachmentFriction

    /**
     * 速度与距目标值的差都低于阈值（或张力为零）时，第 i 个弹簧视为静止。
     */
    private fun isAtRest ( i : Int ) : Boolean {
        // A spring at rest needs low speed and either a target within 0.1 or zero tension.
        val abs = abs(velocity[i])
        return abs <= REST_THRESHOLD && (abs(endValue[i] - position[i]) <= REST_THRESHOLD || tension(i) == 0.0)
    }

    /**
     * 以四阶 Runge-Kutta 方法 (RK4) 按固定步长推进第 i 个弹簧，
     * 不足一步的剩余时间用上一步的结果插值。
     */
    private fun advanceSpring (i: Int, dt: Double) {
        // A spring that was at rest before and still is gets no step at all.
        val atRest = isAtRest(i)
        if (atRest && wasAtRest[i]) return

        // Gaps longer than 0.064 s are cut to that length, so one frame runs at most 64 solver
        // steps.
        accumulator[i] += if (dt <= MAX_DELTA_TIME_SEC) dt else MAX_DELTA_TIME_SEC

        val k = tension(i); val c = friction(i)
        val end = endValue[i]
        var tPos = tempPosition[i]; var tVel = tempVelocity[i]

        var position = position[i]; var vel = velocity[i]
        while (accumulator[i] >= SOLVER_TIMESTEP_SEC) {
            accumulator[i] -= SOLVER_TIMESTEP_SEC
            // Saves the state from before the last full step of this frame for the interpolation
            // below.
            if (accumulator[i] < SOLVER_TIMESTEP_SEC) {
                previousPosition[i] = position
                previousVelocity[i] = vel
            }
            // Each RK4 stage takes the acceleration of a damped spring toward end, using stiffness
            // k and damping c.
            val a = (end - tPos) * k - vel * c
            val x2 = position + vel * SOLVER_TIMESTEP_SEC * 0.5
            val v2 = vel + a * SOLVER_TIMESTEP_SEC * 0.5

            val a2 = (end - x2) * k - v2 * c
            val x3 = position + v2 * SOLVER_TIMESTEP_SEC * 0.5
            val v3 = vel + a2 * SOLVER_TIMESTEP_SEC * 0.5

            val a3 = (end - x3) * k - v3 * c
            val x4 = position + v3 * SOLVER_TIMESTEP_SEC
            val v4 = vel + a3 * SOLVER_TIMESTEP_SEC

            val a4 = (end - x4) * k - v4 * c
            // The four stage slopes are averaged with weights 1, 2, 2, 1.
            position += (vel + 2.0 * (v2 + v3) + v4) * ONE_SIXTH * SOLVER_TIMESTEP_SEC
            vel += (a + 2.0 * (a2 + a3) + a4) * ONE_SIXTH * SOLVER_TIMESTEP_SEC
            tPos = x4; tVel = v4
        }
        tempPosition[i] = tPos; tempVelocity[i] = tVel
        this.position[i] = position; this.velocity[i] = vel
        if (accumulator[i] > 0.0) {
            // Example: 0.0004 s left gives alpha 0.4, so 40 percent of the new state and 60
            // percent of the previous one.
            val alpha = accumulator[i] / SOLVER_TIMESTEP_SEC
            this.position[i] =
                position * alpha + previousPosition[i] * (1.0 - alpha)
            this.velocity[i] = vel * alpha +
                previousVelocity[i] * (1.0 - alpha)
        }

        var currentlyAtRest = atRest
        // A spring with tension snaps exactly onto its target; one without tension takes its
        // current position as the target.
        if (isAtRest(i)) {
            if (k > 0.0) {
                startValue[i] = end
                this.position[i] = end
            } else {
                endValue[i] = this.position[i]
                startValue[i] = this.position[i]
            }
            velocity[i] = 0.0
            currentlyAtRest = true
        }

        if (wasAtRest[i]) wasAtRest[i] = false
        if (currentlyAtRest) wasAtRest[i] = true
        // Pushes the new position to neighbouring springs and to the rendered offsets.
        onSpringUpdate(i)
    }

    /**
     * 以第 i 个弹簧的位置作为相邻弹簧的目标值，由控制弹簧向两侧传递。
     *
     * 拉伸生效（appliedEdge 非空）时，同步写入 `current` 与 `last`。
     */
    private fun onSpringUpdate(i: Int) {
        val targetState = controlIndex
        val currentValue = position[i].toFloat()
        if (targetState >= 0) {
            val prev: Int
            val next: Int
            // The control spring drives both neighbours; springs before it drive only the previous
            // slot and springs after it only the next slot, so changes travel outward.
            if (i == targetState) {
                prev = i - 1;
                next = i + 1
            } else if (i < targetState) {
                prev = i - 1;
                next = -1
            } else {
                prev = -1;
                next = i + 1
            }
            if (next in 0..<rows) setEndValue(next, position[i]); if (prev in 0..<rows) setEndValue(
                prev,
                position[i]
            )
        }
        // Mirrors the position into current and last only while a stretch is applied.
        if (appliedEdge != null) {
            current[i] = currentValue;
            last[i] = current[i]
        }
    }

    /**
     * 目标值变化或弹簧尚未静止时，重新设定目标并激活该弹簧。
     */
    private fun setEndValue (i: Int, value: Double) {
        // Also re-activates a spring that is still moving even when its target is unchanged.
        if (endValue[i] != value || !isAtRest(i)) {
            startValue[i] = position[i]; endValue[i] = value; active[i] = true
        }
    }
}
