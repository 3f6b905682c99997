/*
 * Runs checkboxPop on the receiver with CouiCheckboxEasing for both easings, suspending until it
 * returns.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.runBoxPop() =
    checkboxPop(this, CouiCheckboxEasing, CouiCheckboxEasing)
