/*
 * Fades an item label out over a fixed 200 ms, using FabExpandEasing rather than the collapse
 * easing.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun expandableFabItemLabelAlphaOut(
    labelAlpha: Animatable<Float, AnimationVector1D>,
) {
    labelAlpha.animateTo(0f, tween(durationMillis = 200, easing = FabExpandEasing))
}
