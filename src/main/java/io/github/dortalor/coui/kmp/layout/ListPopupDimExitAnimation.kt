/*
 * Animates the dim progress down to 0 with the exit spec. It starts from the current value, so it
 * can reverse an unfinished enter.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

internal suspend fun ListPopupDimExitAnimation(dimProgress: Animatable<Float, AnimationVector1D>) {
    dimProgress.animateTo(0f, animationSpec = ListPopupDefaults.dimExitAnimationSpec)
}
