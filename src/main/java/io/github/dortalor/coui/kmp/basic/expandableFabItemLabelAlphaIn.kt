/*
 * Fades an item label in over 350 ms, 50 ms longer than the button fade-in, using the same easing.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun expandableFabItemLabelAlphaIn(
    labelAlpha: Animatable<Float, AnimationVector1D>,
) {
    labelAlpha.animateTo(1f, tween(durationMillis = 350, easing = FabExpandEasing))
}
