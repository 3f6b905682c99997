/*
 * Fades the alpha progress to 0 with the opacity exit spec, returning only once the value arrives
 * there or the call is cancelled.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

internal suspend fun ListPopupOpacityExitAnimation(alphaProgress: Animatable<Float, AnimationVector1D>) {
    alphaProgress.animateTo(0f, animationSpec = ListPopupDefaults.opacityExitAnimationSpec)
}
