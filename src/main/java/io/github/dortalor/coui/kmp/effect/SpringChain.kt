/*
 * Builds a SpringChainState for a lazy list or lazy grid and wires it into the container and its
 * rows. Each remember overload wraps the lazy state's layout info in a SpringChainTarget adapter
 * and pushes the tuning parameters through configure after every composition. springChain goes on
 * the container: it reports touch-down, touch-up and pointer-count changes to the state, and
 * routes scroll deltas through the state's nested scroll connection. springChainItem goes on each
 * row and reads that row's translation from the same state while the graphics layer is updated.
 * The same state instance must be passed to both modifiers.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo

/**
 * LazyList 拉伸效果的状态持有者（曲面版）。
 *
 * 交给 [springChain] Modifier 使用即可。
 * 典型用法：
 * ```
 * val lazyListState = rememberLazyListState()
 * val springChainState = rememberSpringChainState(lazyListState)
 * LazyColumn(
 *     state = lazyListState,
 *     modifier = Modifier.springChain(springChainState)
 * ) { /* items */ }
 * ```
 *
 * 参数默认取自 [SpringChainDefaults]：
 * - [mainTension]/[mainFriction]：主弹簧的张力与阻尼。
 * - [attachmentTension]/[attachmentFriction]：跟随弹簧的张力与阻尼。
 * - [transCalculator]：拉伸位移的计算方式。
 * - [maxRows]：参与拉伸的最大行数。
 *
 * `accumulate` 默认为 `true`。
 */
@Composable
public fun rememberSpringChainState(
    lazyListState: LazyListState,
    mainTension: Float = SpringChainDefaults.mainTension,
    mainFriction: Float = SpringChainDefaults.mainFriction,
    attachmentTension: Float = SpringChainDefaults.attachmentTension,
    attachmentFriction: Float = SpringChainDefaults.attachmentFriction,
    maxRows: Int = SpringChainDefaults.maxRows,
    transCalculator: SpringChainTransCalculator = SpringChainDefaults.transCalculator,
    accumulate: Boolean = true,
): SpringChainState {
    // This scope is tied to this composition and is handed to the state; it is also a remember
    // key, so a new scope yields a new state.
    val scope = rememberCoroutineScope()
    val layoutDirection = LocalLayoutDirection.current
    // Container size and layout direction are read during composition and reach the state only
    // through configure below.
    val containerSize = LocalWindowInfo.current.containerSize
    // Only the lazy state and the scope are keys, so changing tension, friction, maxRows or the
    // calculator does not rebuild the state; those values reach it through configure instead.
    val state =
        remember(lazyListState, scope) {
            SpringChainState(
                lazyListState,
                scope,
                object : SpringChainTarget {
                    // These getters read layoutInfo on every access instead of caching it, so an
                    // orientation or reverseLayout change after creation is still seen.
                    override val isVertical: Boolean get() = lazyListState.layoutInfo.orientation == Orientation.Vertical

                    override val isReverseLayout: Boolean get() = lazyListState.layoutInfo.reverseLayout

                    // 最后一行即最后一个 item 的下标；空列表时为 -1。
                    override fun lastRowIndex(): Int = lazyListState.layoutInfo.totalItemsCount - 1

                    // 沿滚动轴的视口长度：纵向取高，横向取宽。
                    override fun viewportLength(): Int {
                        val size = lazyListState.layoutInfo.viewportSize
                        return if (isVertical) size.height else size.width
                    }
                },
            )
        }
    // 配置随每次重组同步（含方向与窗口尺寸）。
    SideEffect {
        // SideEffect runs after each successful composition, so configure is called on every
        // recomposition, even when nothing changed, and only with committed values.
        state.configure(
            mainTension = mainTension,
            mainFriction = mainFriction,
            attachmentTension = attachmentTension,
            attachmentFriction = attachmentFriction,
            maxRows = maxRows,
            transCalculator = transCalculator,
            accumulate = accumulate,
            layoutDirection = layoutDirection,
            windowSize = containerSize,
        )
    }
    // While the keys stay the same, this is the same instance on every recomposition.
    return state
}

/**
 * LazyGrid 拉伸效果的状态持有者（曲面版）。与 LazyList 版共用同一
 * [SpringChainState] 与 [springChain] 输入链路，差别只在网格布局信息：
 *
 * - `isVertical`：取自 `layoutInfo.orientation`（垂直网格纵向滚动）。
 * - `lastRowIndex`：取自最后一个可见项沿主轴所在的「组索引」——纵向显示的
 *   LazyVerticalGrid 取 `item.row`，横向显示的 LazyHorizontalGrid 取 `item.column`。
 *   空网格返回 -1。
 * - `viewportLength`：取自 `viewportSize`，按 `isVertical` 取高（垂直）或宽（水平）。
 *
 * [mainTension]/[mainFriction]、[attachmentTension]/[attachmentFriction]、
 * [maxRows]、[transCalculator]、[accumulate] 同 [rememberSpringChainState]。
 */
@Composable
public fun rememberSpringChainState(
    lazyGridState: LazyGridState,
    mainTension: Float = SpringChainDefaults.mainTension,
    mainFriction: Float = SpringChainDefaults.mainFriction,
    attachmentTension: Float = SpringChainDefaults.attachmentTension,
    attachmentFriction: Float = SpringChainDefaults.attachmentFriction,
    maxRows: Int = SpringChainDefaults.maxRows,
    transCalculator: SpringChainTransCalculator = SpringChainDefaults.transCalculator,
    accumulate: Boolean = true,
): SpringChainState {
    val scope = rememberCoroutineScope()
    val layoutDirection = LocalLayoutDirection.current
    val containerSize = LocalWindowInfo.current.containerSize
    val state =
        remember(lazyGridState, scope) {
            SpringChainState(
                lazyGridState,
                scope,
                object : SpringChainTarget {
                    override val isVertical: Boolean get() = lazyGridState.layoutInfo.orientation == Orientation.Vertical

                    override val isReverseLayout: Boolean get() = lazyGridState.layoutInfo.reverseLayout

                    // Unlike the list overload, this uses the last visible item rather than the
                    // total item count.
                    override fun lastRowIndex(): Int {
                        val info = lazyGridState.layoutInfo
                        // For example, in a vertical grid with three columns whose last visible
                        // item sits at row 4, column 2, this returns 4. If nothing is visible,
                        // lastOrNull gives null and the result is -1.
                        return info.visibleItemsInfo.lastOrNull()?.let {
                            if (info.orientation == Orientation.Vertical) it.row else it.column
                        } ?: -1
                    }

                    override fun viewportLength(): Int {
                        val size = lazyGridState.layoutInfo.viewportSize
                        return if (isVertical) size.height else size.width
                    }
                },
            )
        }
    // Same per-composition sync as the list overload, including layout direction and window size.
    SideEffect {
        state.configure(
            mainTension = mainTension,
            mainFriction = mainFriction,
            attachmentTension = attachmentTension,
            attachmentFriction = attachmentFriction,
            maxRows = maxRows,
            transCalculator = transCalculator,
            accumulate = accumulate,
            layoutDirection = layoutDirection,
            windowSize = containerSize,
        )
    }
    return state
}

/**
 * 为 LazyList（LazyColumn / LazyRow）或 LazyGrid（LazyVerticalGrid /
 * LazyHorizontalGrid）启用"可触摸拉伸区域"效果。通过同一份 [SpringChainState] 驱动。
 *
 * 必须在 LazyList / LazyGrid 的 Modifier 链上使用，以便：
 * 1. 通过 [pointerInput] 捕获原始触摸事件，区分真实触摸与鼠标；
 * 2. 通过 [nestedScroll] 拦截滚动增量。
 *
 * 鼠标指针不会触发任何拉伸；仅非鼠标指针（触摸屏、触笔等）的按下才会触发。
 */
public fun Modifier.springChain(state: SpringChainState): Modifier =
    this
        .pointerInput(state) {
            // The loop runs until pointerInput is cancelled; because pointerInput is keyed on
            // state, a new state restarts the block and resets the count to 0.
            awaitPointerEventScope {
                // 记录上一帧按压的非鼠标指针数量。
                // > 0 表示有触摸按下；== 0 表示所有指针已抬起。
                var lastTouchCount = 0
                while (true) {
                    // The Initial pass delivers events to this parent before its children, and
                    // nothing here consumes them.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // 只统计非鼠标指针；鼠标悬停 pressed=false，天然被过滤。
                    val currentTouchCount =
                        event.changes.count { it.pressed && it.type != PointerType.Mouse }
                    when {
                        // 不消费事件，不影响子组件响应，纯观察。
                        lastTouchCount == 0 && currentTouchCount > 0 -> state.onTouchDown()
                        // Down and up are checked before the generic change branch. So 0→2 reports
                        // only onTouchDown, 2→0 only onTouchUp, while 1→2 or 2→1 report
                        // onPointerCountChanged, and an unchanged count reports nothing.
                        lastTouchCount > 0 && currentTouchCount == 0 -> state.onTouchUp()
                        // 仍有指针按下但按下数量变化时通知状态。
                        currentTouchCount != lastTouchCount -> state.onPointerCountChanged()
                    }
                    // This must be updated after the when block so that the next event is compared
                    // with this event's count.
                    lastTouchCount = currentTouchCount
                }
            }
        }.nestedScroll(state.nestedScrollConnection)

/**
 * Applies the current scroll deflection translation to one row of a spring-chain container.
 */
public fun Modifier.springChainItem(
    state: SpringChainState,
    row: Int,
): Modifier =
    graphicsLayer {
        // The translation is read inside the graphicsLayer block, when the layer is updated, not
        // during composition.
        val value = state.translationOf(row)
        // Only the axis that matches the scroll orientation is set; the other translation keeps
        // its default of 0.
        if (state.isVertical) translationY = value else translationX = value
    }
