/*
 * Runs the fold cross-fade in the receiver scope, with expandAlpha going to 1 and hiddenAlpha to 0
 * over 300 ms each, then suspends until both finish before setting isExpand to false.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.searchHistoryFold(
    expandAlpha: Animatable<Float, AnimationVector1D>,
    hiddenAlpha: Animatable<Float, AnimationVector1D>,
    isExpand: MutableState<Boolean>
) {
    val fadeIn1 = launch {
        expandAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 300,
                easing = MoveEase,
            )
        )
    }

    val fadeOut1 = launch {
        hiddenAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = 300,
                easing = MoveEase,
            )
        )
    }

    // Collapse only after both fades have finished
    fadeIn1.join()
    fadeOut1.join()

    // If the calling coroutine is cancelled while joining, this write is skipped and isExpand
    // keeps its old value.
    isExpand.value = false
}
