/*
 * Animates an enlarge fraction toward 1 or 0 in a caller-owned scope each time update is called. A
 * shrink that arrives while the fraction is still growing below TrackMinEnlargeFraction first lets
 * it reach that minimum. Other calls cancel the previous job and retarget.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private class TrackEnlargeState(private val scope: CoroutineScope) {
    val fraction = Animatable(0f)
    private var job: Job? = null

    fun update(enlarged: Boolean) {
        val releaseFromMinimumPivot = !enlarged &&
            fraction.isRunning &&
            fraction.targetValue == 1f &&
            fraction.value < TrackMinEnlargeFraction

        // The growth job is not cancelled here; the new job waits for the minimum to be crossed,
        // and its animateTo then interrupts the growth.
        if (releaseFromMinimumPivot) {
            // Keep growing until the minimum enlarge fraction is reached,
            // then retract from that state.
            job = scope.launch {
                snapshotFlow { fraction.value }.first { it >= TrackMinEnlargeFraction }
                fraction.animateTo(0f, TrackEnlargeAnimationSpec)
            }
            return
        }

        // The velocity is read before the cancel, so the new animation starts with the current
        // motion.
        val currentVelocity = fraction.velocity
        job?.cancel()
        job = scope.launch {
            fraction.animateTo(
                targetValue = if (enlarged) 1f else 0f,
                animationSpec = TrackEnlargeAnimationSpec,
                initialVelocity = currentVelocity
            )
        }
    }
}
