package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt

/**
 * Controls the open/closed state of a side pane.
 *
 * ```
 * val scope = rememberCoroutineScope()
 *
 * // Open the pane
 * scope.launch { paneState.open() }
 *
 * // Or fully snap instead of animating
 * scope.launch { paneState.snapTo(true) }
 * ```
 */
@Stable
class SidePaneState(initialOpen: Boolean) {
    /** Whether the pane is currently set to open. Updated immediately, before the animation ends. */
    var isOpen by mutableStateOf(initialOpen)
        private set

    /**
     * Animation progress: [0f] = fully closed, [1f] = fully open.
     *
     * Animated with [SidePaneLayoutDefaults.animationEasing].
     */
    private val animatable = Animatable(if (initialOpen) 1f else 0f)
    val progress: Float get() = animatable.value

    /** True while the open/close animation is in flight. Can be used to disable other interactions. */
    val isAnimating: Boolean get() = animatable.isRunning

    suspend fun open() = animateTo(true)
    suspend fun close() = animateTo(false)
    /**
     * Flips the target in isOpen, not the current progress, so toggling mid-animation reverses the
     * pane's direction.
     */
    suspend fun toggle() = animateTo(!isOpen)

    /** Immediately jump to [open] state with no animation. */
    suspend fun snapTo(open: Boolean) {
        isOpen = open
        animatable.snapTo(if (open) 1f else 0f)
    }

    private suspend fun animateTo(open: Boolean) {
        isOpen = open
        val target = if (open) 1f else 0f
        // Duration proportional to how far we need to travel
        val duration = (483f * kotlin.math.abs(target - animatable.value)).roundToInt()
        animatable.animateTo(
            targetValue   = target,
            animationSpec = tween(duration, easing = SidePaneLayoutDefaults.animationEasing),
        )
    }

    companion object {
        /**
         * Only isOpen is saved. A restored state starts fully open or fully closed, and any
         * in-flight progress is lost.
         */
        val Saver: Saver<SidePaneState, Boolean> = Saver(
            save = { it.isOpen },
            restore = { SidePaneState(it) },
        )
    }
}
