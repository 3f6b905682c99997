/*
 * Fades an item button to transparent with FabCollapseEasing over a duration the caller chooses,
 * unlike the fixed-length fade-in.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun expandableFabItemButtonAlphaOut(
    buttonAlpha: Animatable<Float, AnimationVector1D>,
    durationMillis: Int,
) {
    buttonAlpha.animateTo(0f, tween(durationMillis = durationMillis, easing = FabCollapseEasing))
}
