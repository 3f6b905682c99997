/*
 * Fades a month out by easing the given value from 1 to 0 over 150 ms.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun calendarMonthFade(
    fade: Animatable<Float, AnimationVector1D>
) {
    // Snapping to 1 first makes each call start the fade from full.
    fade.snapTo(1f)
    fade.animateTo(
        0f,
        tween(
            durationMillis = 150,
            easing = CalendarFadeOutEasing
        )
    )
}
