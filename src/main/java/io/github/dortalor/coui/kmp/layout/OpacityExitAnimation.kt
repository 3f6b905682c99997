/*
 * Fades the shared alpha progress to 0 once, on first composition, continuing from its current
 * value rather than from 1.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

@Composable
internal fun OpacityExitAnimation(alphaProgress: Animatable<Float, AnimationVector1D>) {
    // Starting animateTo here cancels any enter animation still running on the same Animatable.
    LaunchedEffect(Unit) {
        alphaProgress.animateTo(0f, ListPopupDefaults.opacityExitAnimationSpec)
    }
}
