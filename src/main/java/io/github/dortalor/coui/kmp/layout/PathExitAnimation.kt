/*
 * Returns the shared path progress to 0 once, on first composition, starting from its current
 * value.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

@Composable
internal fun PathExitAnimation(pathProgress: Animatable<Float, AnimationVector1D>) {
    // This cancels any path-enter animation still running on the same Animatable and continues
    // from where that animation stopped.
    LaunchedEffect(Unit) {
        pathProgress.animateTo(0f, ListPopupDefaults.pathExitAnimationSpec)
    }
}
