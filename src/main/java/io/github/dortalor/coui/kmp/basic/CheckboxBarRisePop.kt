/*
 * Like runBarPop, but passes CouiCheckboxBarRiseEasing as the first easing and CouiCheckboxEasing
 * as the second.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.runBarRisePop() =
    checkboxPop(this, CouiCheckboxBarRiseEasing, CouiCheckboxEasing)
