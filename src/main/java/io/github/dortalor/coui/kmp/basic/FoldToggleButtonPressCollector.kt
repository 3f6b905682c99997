/*
 * Drives a press-scale effect from a stream of press interactions. On press it remembers the
 * current scale and snaps the scale along searchHistoryTogglePressScale, once per frame, until 200
 * ms have passed. On release or cancel the same curve runs until at least 160 ms after the press's
 * first frame, and then the scale animates back to 1 over 340 ms. The Ref holders keep the running
 * job, the starting scale and the press timestamp between emit calls.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.withFrameNanos
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class FoldToggleButtonPressCollector(
    private val job: Ref.ObjectRef<Job?>,
    private val pressFrom: Ref.FloatRef,
    private val scale: Animatable<Float, AnimationVector1D>,
    private val pressStart: Ref.LongRef,
    private val scope: CoroutineScope,
) : FlowCollector<Interaction> {
  override suspend fun emit(interaction: Interaction) {
    when (interaction) {
      is PressInteraction.Press -> {
        // Each new interaction cancels the previous job first, so only one loop ever writes to
        // scale.
        job.element?.cancel()
        pressFrom.element = scale.value
        // Long.MIN_VALUE + 1 marks a press whose first frame time is not known yet
        pressStart.element = Long.MIN_VALUE + 1
        job.element =
            scope.launch {
              // The first frame time replaces the sentinel, so a release can reuse this start
              // time.
              val start = withFrameNanos { it }
              pressStart.element = start
              while (true) {
                val frame = withFrameNanos { it }
                // Nanoseconds become milliseconds here. For example, a frame 50,000,000 ns after
                // start gives a progress of 50.
                val progress = ((frame - start) / 1_000_000f)
                scale.snapTo(searchHistoryTogglePressScale(pressFrom.element, progress))
                if (progress >= 200f) break
              }
            }
      }
      is PressInteraction.Release,
      is PressInteraction.Cancel -> {
        job.element?.cancel()
        job.element =
            scope.launch {
              val startedAt =
                  if (pressStart.element == Long.MIN_VALUE + 1) {
                    withFrameNanos { it }
                  } else {
                    pressStart.element
                  }
              // Long.MIN_VALUE means no press is in progress
              if (startedAt != Long.MIN_VALUE) {
                while (true) {
                  val frame = withFrameNanos { it }
                  val progress = ((frame - startedAt) / 1_000_000f)
                  // This enforces a minimum pressed time. A release at 60 ms keeps snapping for
                  // about 100 ms more, and a release after 160 ms skips the loop.
                  if (progress >= 160f) break
                  scale.snapTo(searchHistoryTogglePressScale(pressFrom.element, progress))
                }
              }
              pressStart.element = Long.MIN_VALUE
              scale.animateTo(1f, tween(340, easing = MoveEase))
            }
      }
      else -> Unit
    }
  }
}
