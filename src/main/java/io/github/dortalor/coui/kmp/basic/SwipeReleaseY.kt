/*
 * Settles a vertical swipe on release: a downward offset beyond the threshold tweens the card
 * below the window and calls dismiss once the card leaves; any other offset springs back to zero.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize

internal suspend fun swipeReleaseY(
    offsetY: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    cardTopInWindow: FloatArray,
    cardHeight: Float,
    currentWindowSize: State<IntSize>,
    currentOnDismiss: State<() -> Unit>,
) {
    val offset = offsetY.value
    if (offset > threshold) {
        val top = cardTopInWindow[0]
        val windowHeight = currentWindowSize.value.height.toFloat()
        val offscreenExcess = windowHeight - top
        // For example, with a window height of 1000, a card top of 200 and a card height of 100,
        // the excess is 800, the target is max(400, 800) = 800, and the duration is 800/1.75 = 457
        // ms.
        val targetOffset = kotlin.math.max(top + cardHeight * 2f, offscreenExcess)
        val velocity = 1.75f
        val duration = (targetOffset / velocity).toInt().coerceAtLeast(0)
        var dismissed = false

        offsetY.animateTo(
            targetValue = targetOffset,
            animationSpec = androidx.compose.animation.core.tween(
                durationMillis = duration,
                easing = NotificationMoveEase
            )
        ) {
            // Dismiss as soon as the card has left the bottom of the window.
            if (!dismissed && windowHeight > 0f && value >= offscreenExcess) {
                dismissed = true
                currentOnDismiss.value()
            }
        }
        // This is the fallback for a zero window height, where the per-frame check never fires;
        // the flag keeps dismissal to one call.
        if (!dismissed) {
            currentOnDismiss.value()
        }
    } else {
        offsetY.animateTo(targetValue = 0f, animationSpec = NotificationSpringBack)
    }
}
