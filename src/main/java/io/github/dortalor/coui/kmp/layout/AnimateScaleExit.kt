/*
 * Suspends while scaleProgress animates to 0 with the list popup's scale-exit spec, so a caller
 * can run work after the exit animation finishes.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

/**
 * Scale-out exit animation: animates [scaleProgress] to 0.
 */
internal suspend fun animateScaleExit(
    scaleProgress: Animatable<Float, AnimationVector1D>,
) {
    scaleProgress.animateTo(0f, ListPopupDefaults.scaleExitAnimationSpec)
}
