package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

/** Animates this back progress animatable back to zero with the popup reset spec. */
internal suspend fun Animatable<Float, AnimationVector1D>.animateBackReset() {
    // Suspends until back progress is back at zero; a later snapTo or animateTo cancels it.
    animateTo(0f, ListPopupDefaults.resetAnimationSpec)
}
