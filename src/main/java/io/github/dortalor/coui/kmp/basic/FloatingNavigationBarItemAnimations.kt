/*
 * Fades a navigation item's full and short titles in parallel. Shrinking brings the short title
 * in, and expanding takes it away. The call suspends until both fades end, because coroutineScope
 * waits for its children.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.effect.TouchMotion
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private suspend fun animateItemTitles(
    titleAlpha: Animatable<Float, AnimationVector1D>,
    shrinking: Boolean,
    shortTitleAlpha: Animatable<Float, AnimationVector1D>,
): Job = coroutineScope {
    // Both title fades run in parallel.
    launch { animateTitleAlpha(titleAlpha, shrinking) }
    launch {
        // The short title goes to 1 when shrinking and to 0 otherwise, each direction with its own
        // first spring argument, 0.30 or 0.20.
        shortTitleAlpha.animateTo(
            targetValue = if (shrinking) 1f else 0f,
            animationSpec = TouchMotion.spring(if (shrinking) 0.30f else 0.20f, 0f, 0.001f),
        )
    }
}
