/*
 * Suspends while checkboxPop runs on this animatable, passing CouiCheckboxEasing as both easing
 * arguments.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.runBarPop() =
    checkboxPop(this, CouiCheckboxEasing, CouiCheckboxEasing)
