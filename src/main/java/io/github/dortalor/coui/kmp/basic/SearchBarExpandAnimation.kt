/*
 * Runs the outer progress to target, using OuterToEditSpring when expanded is true and
 * OuterToNormalSpring otherwise, and suspends until that animation finishes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

private class SearchBarExpandAnimation(
    private val outerProgress: Animatable<Float, AnimationVector1D>,
    private val target: Float,
    private val expanded: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val spec = if (expanded) OuterToEditSpring else OuterToNormalSpring
        outerProgress.animateTo(target, spec)
    }
}
