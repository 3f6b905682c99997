/*
 * Calls checkboxPop exactly as runBoxPop and runBarPop do, with CouiCheckboxEasing for both easing
 * arguments.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.runMarkPop() =
    checkboxPop(this, CouiCheckboxEasing, CouiCheckboxEasing)
