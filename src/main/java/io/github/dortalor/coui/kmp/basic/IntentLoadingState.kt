/*
 * Drives two looping 0-to-1 progress animations from visual-state changes. onVisualStateChanged
 * first stops the animation tied to the state being left, then starts the one for the state
 * entered. Each animation runs in its own job launched on the supplied scope. Leaving LoadingFull
 * can let the current sweep finish, which is exposed as Compose state through initialTailActive.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class IntentLoadingState(
    private val scope: CoroutineScope
) {
    val initial = Animatable(0f)
    val buffering = Animatable(0f)
    private var initialJob: Job? = null
    private var bufferingJob: Job? = null
    var initialTailActive by mutableStateOf(false)
        private set
    private var lastVisualState: IntentVisualState = IntentVisualState.Static

    fun onVisualStateChanged(visualState: IntentVisualState) {
        // Repeated states return early, so calling this again with the same state never restarts
        // an animation.
        if (lastVisualState == visualState) {
            return
        }
        val previousVisualState = lastVisualState
        lastVisualState = visualState

        when (previousVisualState) {
            // Moving straight to DraggingConeLight resets the initial sweep at once instead of
            // letting it finish.
            IntentVisualState.LoadingFull -> stopInitial(immediate = visualState == IntentVisualState.DraggingConeLight)
            IntentVisualState.LoadingPartial -> stopBuffering()
            else -> Unit
        }
        when (visualState) {
            IntentVisualState.LoadingFull -> startInitial()
            IntentVisualState.LoadingPartial -> startBuffering()
            else -> Unit
        }
    }

    private fun startInitial() {
        // A running loop is kept, but a finishing tail is cancelled and replaced with a fresh
        // loop.
        if (initialJob?.isActive == true && !initialTailActive) return
        initialJob?.cancel()
        initialTailActive = false
        initialJob = scope.launch {
            loop(initial)
        }
    }

    private fun stopInitial(immediate: Boolean) {
        val currentVelocity = initial.velocity
        initialJob?.cancel()
        // At 0.99 or more there is almost nothing left of the sweep, so it snaps to 0.
        if (immediate || initial.value >= 0.99f) {
            initialTailActive = false
            initialJob = scope.launch { initial.snapTo(0f) }
        } else {
            // Let the running sweep finish before resetting.
            initialTailActive = true
            initialJob = scope.launch {
                // Passing the previous velocity lets the sweep continue smoothly to 1 before it
                // resets to 0.
                initial.animateTo(
                    targetValue = 1f,
                    animationSpec = IntentLoadingAnimationSpec,
                    initialVelocity = currentVelocity
                )
                initialTailActive = false
                initial.snapTo(0f)
            }
        }
    }

    private fun startBuffering() {
        // An active loop is kept, because buffering has no tail state to replace.
        if (bufferingJob?.isActive == true) return
        bufferingJob = scope.launch {
            loop(buffering)
        }
    }

    private fun stopBuffering() {
        bufferingJob?.cancel()
        bufferingJob = scope.launch {
            buffering.snapTo(0f)
        }
    }

    /**
     * Only cancelling its job ends this loop; each pass animates from 0 to 1 and then jumps back
     * to 0.
     */
    private suspend fun loop(progress: Animatable<Float, AnimationVector1D>) {
        progress.snapTo(0f)
        while (true) {
            progress.animateTo(1f, animationSpec = IntentLoadingAnimationSpec)
            progress.snapTo(0f)
        }
    }
}
