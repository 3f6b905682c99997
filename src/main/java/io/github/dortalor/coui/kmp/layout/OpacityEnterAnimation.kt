/*
 * Drives the caller's alpha progress to 1 once, when this composable first enters composition,
 * with the opacity-enter spec.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

@Composable
internal fun OpacityEnterAnimation(alphaProgress: Animatable<Float, AnimationVector1D>) {
    // The Unit key keeps recomposition from restarting the fade, and leaving composition cancels
    // it.
    LaunchedEffect(Unit) {
        alphaProgress.animateTo(1f, ListPopupDefaults.opacityEnterAnimationSpec)
    }
}
