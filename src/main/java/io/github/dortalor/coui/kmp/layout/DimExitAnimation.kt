/*
 * Animates the shared dim progress back to 0 once, on first composition, starting from whatever
 * value it currently holds.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

@Composable
internal fun DimExitAnimation(dimProgress: Animatable<Float, AnimationVector1D>) {
    // The Unit key runs this only once, so an interrupted enter fades out from its midpoint.
    LaunchedEffect(Unit) {
        dimProgress.animateTo(0f, ListPopupDefaults.dimExitAnimationSpec)
    }
}
