/*
 * Fades expandAlpha down to 0 over 250 ms with MoveEase, suspending until the fade ends.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private class SearchHistoryExpandAnimation(
    private val expandAlpha: Animatable<Float, AnimationVector1D>,
) {
  suspend fun animate() {
    expandAlpha.animateTo(0f, tween(250, easing = MoveEase))
  }
}
