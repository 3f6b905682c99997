/*
 * Settles a horizontal swipe on release: past the threshold in either direction, the card tweens
 * off that side of the window and the latest dismiss callback runs; otherwise it springs back to
 * zero. The window size and the callback are read through State at release time.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize

internal suspend fun swipeReleaseX(
    offsetX: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    rootWidth: Float,
    currentWindowSize: State<IntSize>,
    currentOnDismiss: State<() -> Unit>,
) {
    val offset = offsetX.value
    // The comparison is strict, so an offset exactly equal to the threshold springs back.
    if (kotlin.math.abs(offset) > threshold) {
        // Fly the card out past the window edge on the side it was swiped to, then dismiss.
        val targetValue = if (offset < 0) {
            val windowWidth = kotlin.math.max(currentWindowSize.value.width.toFloat(), rootWidth)
            // This is half the spare window width plus the card width; for example, with a window
            // of 1080 and a card of 1000 the target is 1040, and from offset -300 the duration is
            // (1040-300)/1.75 = 422 ms.
            val targetOffset = (windowWidth - rootWidth) / 2 + rootWidth
            val velocity = 1.75f
            val duration = ((targetOffset - kotlin.math.abs(offset)) / velocity).toInt().coerceAtLeast(0)
            offsetX.animateTo(
                targetValue = -targetOffset,
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = duration,
                    easing = NotificationMoveEase
                )
            )
            // This runs only after the tween completes, because a cancelled animateTo throws and
            // skips dismissal.
            currentOnDismiss.value()
        } else {
            val windowWidth = kotlin.math.max(currentWindowSize.value.width.toFloat(), rootWidth)
            val targetOffset = (windowWidth - rootWidth) / 2 + rootWidth
            val velocity = 1.75f
            val duration = ((targetOffset - kotlin.math.abs(offset)) / velocity).toInt().coerceAtLeast(0)
            offsetX.animateTo(
                targetValue = targetOffset,
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = duration,
                    easing = NotificationMoveEase
                )
            )
            currentOnDismiss.value()
        }
    } else {
        offsetX.animateTo(targetValue = 0f, animationSpec = NotificationSpringBack)
    }
}
