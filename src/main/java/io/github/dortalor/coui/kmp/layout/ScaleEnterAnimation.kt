/*
 * Grows the caller's scale progress to 1 once, when this composable first enters composition,
 * using the scale-enter spec.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

@Composable
internal fun ScaleEnterAnimation(scaleProgress: Animatable<Float, AnimationVector1D>) {
    // Recomposition never restarts this because the key is Unit, and leaving composition cancels
    // it.
    LaunchedEffect(Unit) {
        scaleProgress.animateTo(1f, ListPopupDefaults.scaleEnterAnimationSpec)
    }
}
