package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing

/**
 * Motion constants for custom snackbars.
 */
object CustomSnackbarDefaults {
    /** Duration of the dismiss animation. */
    val dismissDurationMillis: Int = 180

    /** Dismiss easing, cubic-bezier(0.1, 0, 0.1, 1). */
    val dismissEasing: Easing = CubicBezierEasing(0.1f, 0f, 0.1f, 1f)
}
