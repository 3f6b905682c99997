/*
 * Holds a camera thumbnail's current painter, the outgoing painter, and the progress of the change
 * between them. update swaps the painters and may start a coroutine on the caller's scope that
 * runs progress from 0 to 1. When that run finishes, animating is cleared and previous is dropped.
 * The fields are Compose state or an Animatable, so readers recompose as they change.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.Painter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class CameraThumbnailState(
    initial: Painter?,
) {
    var current by mutableStateOf(initial)
    var previous by mutableStateOf<Painter?>(null)
    var reverse by mutableStateOf(false)
    var animating by mutableStateOf(false)
    /**
     * Starts at 1, so a state that has never animated reads as finished.
     */
    val progress = Animatable(1f)
    /**
     * The running progress coroutine; it is cancelled before a new run starts or when a change
     * skips animation.
     */
    private var job: Job? = null

    fun update(image: Painter?, transition: CameraThumbnailTransition?, scope: CoroutineScope) {
        // Identity check: passing the same painter instance does nothing, even mid-animation.
        if (image === current) return
        // A null image or None cancels any run and shows the image at once; progress stays
        // wherever it stopped.
        if (image == null || transition == CameraThumbnailTransition.None) {
            job?.cancel()
            animating = false
            previous = null
            current = image
            return
        }

        val nextReverse = transition == CameraThumbnailTransition.ScaleOut
        // A forward change arriving early in a running forward animation only swaps the painters.
        val restart = nextReverse || reverse || !animating || progress.value >= 0.787f
        previous = current
        current = image
        reverse = nextReverse
        if (!restart) return

        job?.cancel()
        animating = true
        job = scope.launch {
            progress.snapTo(0f)
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = CameraThumbnailDefaults.TransitionDuration,
                    easing = ThumbnailMoveEase,
                ),
            )
            // Only reached when animateTo completes; a cancelled run never clears these.
            animating = false
            previous = null
        }
    }
}
