/*
 * Links a floating search bar to a toolbar entry button through one shared ToolbarSearchState. The
 * entry modifier stores the entry's bounds in root coordinates, and the bar's gesture handler
 * hit-tests presses against those bounds. Both report entry presses to the same state. The bar's
 * LaunchedEffect runs animateTo again whenever expanded changes. The entry and item modifiers read
 * toolbarScale and toolbarAlpha from the state inside their graphics layers. The entry has to be
 * laid out first, so that its bounds are recorded before a tap on the bar can reach the expand
 * path.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 搜索栏进出动画的弹簧参数，集中在一处调。
 */
internal val ExpandSpring = TouchMotion.spring(0.55f, 0.2f, 0.001f) // 搜索栏展开：缓慢、柔和
internal val CollapseSpring = TouchMotion.spring(0.50f, 0.2f, 0.001f) // 搜索栏收起：稳定

internal val ExpandToolbarSpring = TouchMotion.spring(0.4f, 0.3f, 0.001f) // Toolbar 显隐

/** 进场时 Toolbar 图标缩到的终点缩放。 */
internal const val ExpandToolbarEndScale = 0.80f

/** 退场时 Toolbar（图标 / 标题 / 设置）复现所用的弹簧。 */
internal val CollapseToolbarSpring = TouchMotion.spring(0.5f, 0.2f, 0.001f)

/** 退场打断判定阈值：进度低于此值视为“已在起点附近”。 */
internal const val InterruptCollapseProgress = 0.05f

/** 退场时 Toolbar 的起始缩放。 */
internal const val CollapseToolbarInitScale = 0.5f

/**
 * 记住 Toolbar 搜索状态（可跨配置变更保存）。
 */
@Composable
fun rememberToolbarSearchState(
    initiallyExpanded: Boolean = false,
): ToolbarSearchState =
    rememberSaveable(saver = ToolbarSearchState.saver) {
        // The initializer runs only when nothing was saved, so initiallyExpanded applies on first
        // creation and ToolbarSearchState.saver restores the value afterwards.
        ToolbarSearchState(initiallyExpanded)
    }

/**
 * Toolbar 边界：给内部悬浮搜索入口（[ToolbarFloatingSearchBar]）提供参照系。
 *
 * 内部用一个充满宽度的根 [Box] 包住 [content]。`Box` 内容沿用 [content] 自身高度。
 */
@Composable
fun ToolbarSearchAnchor(
    state: ToolbarSearchState,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // 内部包一个充满宽度的根 Box，content 沿用自身高度。
    Box(modifier.fillMaxWidth()) { content() }
}

/**
 * 入口控件修饰符。
 *
 * 负责三件事：（1）记录入口在 root 中的边界；（2）按下入口时通知状态；
 * （3）随 Toolbar 显隐缩放 / 淡出，搜索栏可见且未在渐隐时隐藏入口。
 */
fun Modifier.toolbarSearchEntry(state: ToolbarSearchState): Modifier {
    // Bounds are kept in root coordinates so the search bar, which lives in another container, can
    // compare its own pointer positions after adding its root origin.
    return this
        .onGloballyPositioned { state.entryBoundsInRoot = it.boundsInRoot() }
        // Initial 阶段监听：在子组件消费事件之前先记住按下了入口。
        .pointerInput(state) {
            coroutineScope {
                awaitEachGesture {
                    // requireUnconsumed = false on the Initial pass lets this see the down even
                    // when a child button will consume it; launch runs the state call in the
                    // enclosing coroutineScope instead of inside the restricted pointer-event
                    // block.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    launch { state.onEntryDownWhileInvisible() }
                }
            }
        }
        .graphicsLayerWithOverflow(COUIMaterialEffect.shadowOverflow) {
            val scale = state.toolbarScale
            scaleX = scale
            scaleY = scale
            // For example, barVisible = true and fade = false gives alpha 0; fade = true or
            // barVisible = false gives toolbarAlpha.
            alpha = if (state.barVisible && !state.fade) 0f else state.toolbarAlpha
            // 同 [toolbarSearchItem]：离屏 alpha。
            compositingStrategy = CompositingStrategy.ModulateAlpha
        }
}

/** 仅应用 Toolbar 显隐的缩放 + 透明度（供非入口按钮）。 */
fun Modifier.toolbarSearchItem(state: ToolbarSearchState): Modifier =
    this.graphicsLayerWithOverflow(COUIMaterialEffect.shadowOverflow) {
        val scale = state.toolbarScale
        scaleX = scale
        scaleY = scale
        // Unlike the entry, this ignores barVisible and fade, so items keep following toolbarAlpha
        // while the bar is shown.
        alpha = state.toolbarAlpha
        // 显式离屏 alpha：`ModulateAlpha` 始终离屏 + 仅 alpha 调制。
        compositingStrategy = CompositingStrategy.ModulateAlpha
    }

/**
 * 悬浮搜索栏：仅当 [ToolbarSearchState.barVisible] 时才组合 [content]；
 * 驱动展开 / 收起动画，并在未展开时处理入口区域的点击展开。
 *
 * 调用点无需在 `if (toolbarSearch.barVisible)` 内再包，直接 `ToolbarFloatingSearchBar(state = toolbarSearch, content = { … })`。
 */
@Composable
fun ToolbarFloatingSearchBar(
    state: ToolbarSearchState,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // 展开 / 收起动画由此驱动
    LaunchedEffect(state, state.expanded) { state.animateTo(state.expanded) }
    // Remembered per state; each lambda reads the state when called, so this one instance always
    // sees current progress, entry centre and expanded, and the last lambda lets
    // SearchBarIconExpand write state.fade.
    val iconExpand = remember(state) {
        SearchBarIconExpand(
            { state.iconExpandProgress.value },
            { state.entryCenterXPx },
            { state.expanded },
            { state.expanded && !state.iconExpandProgress.isRunning },
            { state.fade = it },
        )
    }

    // 在 Initial 阶段监听按下：
    //   - 没展开：先消费，命中入口边界框就通知状态，抬起时仍在入口内则展开；
    //   - 已展开：不消费。
    var barOrigin by remember { mutableStateOf(Offset.Zero) } // 本容器在 root 的原点（事件坐标为容器局部，需换算成 root）
    // The handler sits on the Box itself, so it keeps intercepting even while content is not
    // composed.
    Box(
        modifier = modifier.fillMaxWidth().onGloballyPositioned { barOrigin = it.positionInRoot() }
            .pointerInput(state) {
                coroutineScope {
                    awaitEachGesture {
                        // Pointer positions are local to this Box, so they are shifted by
                        // barOrigin: with origin (0, 200), a down at (40, 10) is tested as (40,
                        // 210) against the entry bounds.
                        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        if (state.expanded) return@awaitEachGesture // 已展开：不消费
                        // While collapsed, the down is consumed so content below does not also
                        // react to it.
                        down.consume()
                        val onEntry = state.entryBoundsInRoot.contains(barOrigin + down.position)
                        if (onEntry) launch { state.onEntryDownWhileInvisible() }
                        var shouldExpand = false
                        // Only the first pointer is tracked; if its id vanishes from an event, the
                        // loop breaks with shouldExpand still false.
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            val change = event.changes.find { it.id == down.id } ?: break
                            change.consume()
                            if (!change.pressed) {
                                // Expansion needs both the press and the release inside the entry
                                // bounds, so dragging off the entry before lifting cancels it.
                                shouldExpand = onEntry && state.entryBoundsInRoot.contains(barOrigin + change.position)
                                break
                            }
                        }
                        if (shouldExpand) state.expand()
                    }
                }
            },
    ) {
        // 仅 barVisible 时组合内容，并向其提供 iconExpand。
        if (state.barVisible) {
            // Content composes only while barVisible, and it reads iconExpand through
            // LocalSearchBarIconExpand.
            CompositionLocalProvider(LocalSearchBarIconExpand provides iconExpand) {
                content()
            }
        }
    }
}
