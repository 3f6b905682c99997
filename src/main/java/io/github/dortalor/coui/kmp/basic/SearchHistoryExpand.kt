/*
 * Starts a 300 ms cross-fade in the receiver scope, driving expandAlpha to 0 and hiddenAlpha to 1
 * in two sibling coroutines; it returns at once without waiting for either and changes no other
 * state.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.searchHistoryExpand(
    expandAlpha: Animatable<Float, AnimationVector1D>,
    hiddenAlpha: Animatable<Float, AnimationVector1D>
) {
    // Both fades run concurrently, the reverse of the fold animation
    launch {
        // animateTo cancels any animation already running on the same Animatable, so a call made
        // mid-fold continues from the current alpha.
        expandAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = 300,
                easing = MoveEase,
            )
        )
    }
    launch {
        hiddenAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 300,
                easing = MoveEase,
            )
        )
    }
}
