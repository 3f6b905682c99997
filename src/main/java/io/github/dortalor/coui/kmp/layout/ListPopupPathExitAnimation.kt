/*
 * Returns the path progress to 0 with the path exit spec. It starts from the current value, so it
 * can interrupt an enter midway.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

internal suspend fun ListPopupPathExitAnimation(pathProgress: Animatable<Float, AnimationVector1D>) {
    pathProgress.animateTo(0f, animationSpec = ListPopupDefaults.pathExitAnimationSpec)
}
