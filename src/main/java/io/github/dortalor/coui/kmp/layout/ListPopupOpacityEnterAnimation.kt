/*
 * Raises the alpha progress to 1 with the opacity enter spec. A later animateTo call on the same
 * Animatable cancels this one.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

internal suspend fun ListPopupOpacityEnterAnimation(alphaProgress: Animatable<Float, AnimationVector1D>) {
    alphaProgress.animateTo(1f, animationSpec = ListPopupDefaults.opacityEnterAnimationSpec)
}
