package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween

/** The checkbox's standard curve, used for both halves of most pops. */
internal val CouiCheckboxEasing: Easing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

/** A gentler start for the indeterminate bar rising into view. */
internal val CouiCheckboxBarRiseEasing: Easing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/** A slower settle for the check mark coming back to rest. */
internal val CouiCheckboxMarkSettleEasing: Easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)

/** Scale a pop grows to before settling back to 1. */
internal const val CheckboxPopScale: Float = 1.1f
internal const val CheckboxPopMillis: Int = 100
internal const val CheckboxSettleMillis: Int = 200

/**
 * Grows the scale to [CheckboxPopScale] with [popEasing], then settles it back to 1 with
 * [settleEasing].
 */
internal suspend fun checkboxPop(
    scale: Animatable<Float, AnimationVector1D>,
    popEasing: Easing,
    settleEasing: Easing,
) {
    scale.animateTo(CheckboxPopScale, tween(CheckboxPopMillis, easing = popEasing))
    scale.animateTo(1f, tween(CheckboxSettleMillis, easing = settleEasing))
}
