/*
 * Animates the caller-owned dim progress to 1 once, on first composition, using the popup's
 * dim-enter spec.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

@Composable
internal fun DimEnterAnimation(dimProgress: Animatable<Float, AnimationVector1D>) {
    // The Unit key means recomposition never restarts this, and leaving composition cancels it
    // partway.
    LaunchedEffect(Unit) {
        dimProgress.animateTo(1f, ListPopupDefaults.dimEnterAnimationSpec)
    }
}
