/*
 * Animates swapping the displayed menu item. The old item fades out, then the new one fades in
 * while rising from an offset. The displayed item is held in Compose state, and both animations
 * are exposed as values the caller reads.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class NavigationBarMenuSwitch<T>(
    initial: T,
) {
    var displayed by mutableStateOf(initial)
        private set

    val alpha = Animatable(1f, 0.001f)
    val offset = Animatable(0f, 0.001f)

    /**
     * 切换菜单项：
     * - 相同 -> 从当前可见状态恢复（若正在 fade-out，则立刻逆转为 fade-in）
     * - 不同 -> 先 fade-out，再更新 displayed 并从偏移位置 rise+fade-in
     */
    suspend fun switchTo(target: T) {
        // Re-targeting the shown item only restores alpha and offset, so an interrupted fade-out
        // reverses without swapping content.
        if (displayed == target) {
            coroutineScope {
                if (alpha.value != 1f) launch { alpha.animateTo(1f, NavigationBarMenuFadeInSpec) }
                if (offset.value != 0f) launch { offset.animateTo(0f, NavigationBarMenuRiseSpec) }
            }
            return
        }

        alpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = NavigationBarDefaults.menuExitDurationMillis,
                easing = LinearEasing,
            ),
        )

        // Content changes only once alpha reaches 0, keeping the swap invisible.
        displayed = target
        // Offset jumps to 1 and animates back to 0 alongside alpha. The enclosing scope returns
        // once both finish.
        offset.snapTo(1f)

        coroutineScope {
            launch { alpha.animateTo(1f, NavigationBarMenuFadeInSpec) }
            launch { offset.animateTo(0f, NavigationBarMenuRiseSpec) }
        }
    }
}
