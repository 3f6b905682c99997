/*
 * Holds the bar's open flag, its layout mode and a 0–1 progress Animatable. open, close, toggle
 * and snapTo set isOpen first and then move progress. applyMode normalizes isOpen when the mode
 * changes. implicitDockedState remembers the last open choice made while Docked, so re-entering
 * Docked can restore it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue

import kotlin.math.abs
import kotlin.math.roundToInt

/** [COUISideNavigationBar] 的开关与动画状态，由调用方持有。 */
class SideNavigationBarState(initialOpen: Boolean = false) {

    /** 侧栏是否打开。 */
    var isOpen: Boolean by mutableStateOf(initialOpen)
        private set

    /** 当前布局模式。 */
    var mode: SideNavigationBarMode by mutableStateOf(SideNavigationBarMode.Overlay)
        internal set

    /** 已由 [applyMode] 应用过一次 [mode]；首次应用时不归一开关状态。 */
    private var modeInitialized = false

    /**
     * 进度：0 = 完全收起，1 = 完全展开，中间值为开合动画中。[isOpen] 在动画开始前即已更新。
     */
    private val animatable = Animatable(if (initialOpen) 1f else 0f)

    /** 进度动画值（见 [animatable]）。 */
    val progress: Float get() = animatable.value

    /**
     * 并占式下记住的显隐：1 = 打开，0 = 收起，`-1` = 未设置。
     * 并占式下开关时更新，模式切回并占式时据此恢复开关状态。
     */
    internal var implicitDockedState: Int = -1

    /**
     * toggle flips isOpen, which already holds the target of any running animation, so calling it
     * during an animation reverses the direction.
     */
    suspend fun open() = animateTo(true)
    suspend fun close() = animateTo(false)
    suspend fun toggle() = animateTo(!isOpen)

    /** 直接落定（无动画）。 */
    suspend fun snapTo(open: Boolean) {
        updateOpen(open)
        animatable.snapTo(if (open) 1f else 0f)
    }

    /** 更新开关状态；并占式下同时记下 [implicitDockedState]。 */
    private fun updateOpen(open: Boolean) {
        isOpen = open
        // In Overlay mode the remembered docked state is left untouched, so it survives until
        // Docked comes back.
        if (mode == SideNavigationBarMode.Docked) implicitDockedState = if (open) 1 else 0
    }

    /**
     * 模式切换时的开关归一：仅当模式真正变化时才调整 [isOpen]。切到独占式时（非编辑模式且未记为打开）
     * 收起侧栏；切到并占式时，编辑模式下记下当前开关，否则按 [implicitDockedState] 恢复开关。
     */
    internal suspend fun applyMode(newMode: SideNavigationBarMode, editMode: Boolean) {
        // The first call only records the mode, and a repeat call with the same mode changes
        // nothing here. Example: the bar is Docked and open with implicitDockedState 1, and the
        // mode switches to Overlay outside edit mode; the bar stays open, whereas with 0 it would
        // snap closed.
        if (modeInitialized && mode != newMode) {
            if (newMode == SideNavigationBarMode.Overlay) {
                if (!editMode && implicitDockedState != 1 && isOpen) {
                    isOpen = false
                    animatable.snapTo(0f)
                }
            } else {
                if (editMode) {
                    implicitDockedState = if (isOpen) 1 else 0
                } else if (implicitDockedState == 0 && isOpen) {
                    isOpen = false
                    animatable.snapTo(0f)
                } else if (implicitDockedState == 1 && !isOpen) {
                    isOpen = true
                    animatable.snapTo(1f)
                }
            }
        }
        mode = newMode
        modeInitialized = true
        // Seeds the memory the first time Docked is reached, for example when the very first call
        // already passes Docked.
        if (newMode == SideNavigationBarMode.Docked && implicitDockedState == -1) {
            implicitDockedState = if (isOpen) 1 else 0
        }
    }

    private suspend fun animateTo(open: Boolean) {
        updateOpen(open)
        val target = if (open) 1f else 0f
        val delta = abs(target - animatable.value)
        // updateOpen has already run, so isOpen and the docked memory change even when no
        // animation is needed.
        if (delta == 0f) return
        // The duration grows with the distance left: a full 0→1 run gives 256 × 2 = 512 ms, and
        // half the distance gives 256 × 1.5 = 384 ms.
        val duration =
            (SETTLE_BASE_DURATION_MILLIS * (1f + delta)).roundToInt().coerceAtMost(SETTLE_MAX_DURATION_MILLIS)
        animatable.animateTo(
            target,
            tween(durationMillis = duration, easing = SideNavigationBarDefaults.settleEasing),
        )
    }

    /**
     * Saver keeps only isOpen. A restored state starts in Overlay with no docked memory, and its
     * next applyMode call is treated as the first.
     */
    companion object {
        private const val SETTLE_BASE_DURATION_MILLIS = 256
        private const val SETTLE_MAX_DURATION_MILLIS = 600

        /** [SideNavigationBarState] 的 [Saver]，按 [isOpen] 持久化、模式默认 [SideNavigationBarMode.Overlay]。 */
        val Saver: Saver<SideNavigationBarState, Boolean> =
            Saver(save = { it.isOpen }, restore = { SideNavigationBarState(it) })
    }
}
