/*
 * Advances the caller's path progress to 1 once, on first composition, using the popup's
 * path-enter spec.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

@Composable
internal fun PathEnterAnimation(pathProgress: Animatable<Float, AnimationVector1D>) {
    // The Unit key means the path animation starts once per composition entry and is cancelled
    // when this composable leaves.
    LaunchedEffect(Unit) {
        pathProgress.animateTo(1f, ListPopupDefaults.pathEnterAnimationSpec)
    }
}
