/*
 * Tweens an item's translation to its collapsed position over a caller-given duration with
 * FabCollapseEasing, suspending until it settles.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun expandableFabItemTranslationCollapse(
    translation: Animatable<Float, AnimationVector1D>,
    slideOut: Boolean,
    slideOutOffset: Float,
    collapsedOffset: Float,
    durationMillis: Int,
) {
    translation.animateTo(
        targetValue = if (slideOut) slideOutOffset else collapsedOffset,
        animationSpec = tween(durationMillis = durationMillis, easing = FabCollapseEasing),
    )
}
