/*
 * Runs checkboxPop on the receiver with CouiCheckboxEasing first and CouiCheckboxMarkSettleEasing
 * as the second easing argument.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.runMarkSettlePop() =
    checkboxPop(this, CouiCheckboxEasing, CouiCheckboxMarkSettleEasing)
