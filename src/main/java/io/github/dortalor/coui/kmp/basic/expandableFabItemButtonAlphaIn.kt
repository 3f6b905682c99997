/*
 * Fades an item button to full opacity over 300 ms with FabExpandEasing, suspending until the
 * animation ends.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun expandableFabItemButtonAlphaIn(
    buttonAlpha: Animatable<Float, AnimationVector1D>,
) {
    buttonAlpha.animateTo(1f, tween(durationMillis = 300, easing = FabExpandEasing))
}
