/*
 * Animates the scale progress up to 1 with the scale enter spec, suspending until done or
 * cancelled by another animateTo call.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

internal suspend fun ListPopupScaleEnterAnimation(scaleProgress: Animatable<Float, AnimationVector1D>) {
    scaleProgress.animateTo(1f, animationSpec = ListPopupDefaults.scaleEnterAnimationSpec)
}
