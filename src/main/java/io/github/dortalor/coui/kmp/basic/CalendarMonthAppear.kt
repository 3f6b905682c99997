/*
 * Animates a month in by easing the given value from 0 to 1 over 280 ms.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun calendarMonthAppear(
    appear: Animatable<Float, AnimationVector1D>
) {
    // Snapping first restarts from zero even when an earlier run stopped partway.
    appear.snapTo(0f)
    appear.animateTo(
        1f,
        tween(
            durationMillis = 280,
            easing = CalendarPageEasing
        )
    )
}
