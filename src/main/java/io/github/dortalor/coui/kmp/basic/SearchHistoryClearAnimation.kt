/*
 * Fades the panel out over 300 ms, then drops clearingItems and puts the alpha back to 1.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

private class SearchHistoryClearAnimation(
    private val panelAlpha: Animatable<Float, AnimationVector1D>,
    private val clearingItems: MutableState<List<String>?>,
) {
  suspend fun animate() {
    panelAlpha.animateTo(0f, tween(300, easing = MoveEase))
    clearingItems.value = null
    // The list is cleared before the alpha is restored.
    panelAlpha.snapTo(1f)
  }
}
