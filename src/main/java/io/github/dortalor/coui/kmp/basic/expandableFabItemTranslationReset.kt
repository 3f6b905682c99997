/*
 * Springs an item's translation back to 0 with FabItemSpring, undoing an offset left by the
 * collapse animation.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun expandableFabItemTranslationReset(
    translation: Animatable<Float, AnimationVector1D>,
) {
    translation.animateTo(0f, FabItemSpring)
}
