/*
 * Animates the shared dim progress up to 1 using the dim enter spec, suspending the caller until
 * it finishes or is cancelled.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

internal suspend fun ListPopupDimEnterAnimation(dimProgress: Animatable<Float, AnimationVector1D>) {
    dimProgress.animateTo(1f, animationSpec = ListPopupDefaults.dimEnterAnimationSpec)
}
