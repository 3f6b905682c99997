/*
 * Waits out the snackbar's display duration, then dismisses its entry. It skips the dismiss if the
 * snackbar is being touched when called or was swiped away during the wait. The wait length
 * depends on whether an action label exists.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.AccessibilityManager
import kotlinx.coroutines.delay

internal class SnackbarAutoDismissAction(
    private val entry: SnackbarHostState.SnackbarEntry,
    private val accessibilityManager: AccessibilityManager?,
    private val isTouched: MutableState<Boolean>,
    private val swipedAway: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // 正在触摸时不自动关闭。
        if (isTouched.value) return

        val actualDuration =
            entry.data.visuals.duration.toMillis(
                hasAction = entry.data.visuals.actionLabel != null,
                accessibilityManager = accessibilityManager
            )

        // If the calling coroutine is cancelled during this delay, the call ends without
        // dismissing.
        delay(actualDuration)

        // 如果在等待期间已被滑动移除，则返回。
        if (swipedAway.value) return

        entry.data.dismiss()
    }
}
