package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

/** Animates this progress animatable to zero with the popup scale exit spec. */
internal suspend fun Animatable<Float, AnimationVector1D>.animateScaleExit() {
    // Suspends until the value reaches zero; a later snapTo or animateTo on this animatable
    // cancels it.
    animateTo(0f, ListPopupDefaults.scaleExitAnimationSpec)
}
