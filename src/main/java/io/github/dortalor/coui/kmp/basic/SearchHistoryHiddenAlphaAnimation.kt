/*
 * Waits 100 ms, then fades hiddenAlpha up to 1 over 400 ms, about half a second in all.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private class SearchHistoryHiddenAlphaAnimation(
    private val hiddenAlpha: Animatable<Float, AnimationVector1D>,
) {
  suspend fun animate() {
    // If the caller is cancelled during this delay, hiddenAlpha is left unchanged.
    delay(100L)
    hiddenAlpha.animateTo(1f, tween(400, easing = MoveEase))
  }
}
