/*
 * Draws a pressed-state tint behind a list dialog choice, driven by the press interactions from
 * its InteractionSource. onAttach collects those interactions and counts overlapping presses. It
 * calls fadeIn on the first press and fadeOut once the count returns to zero. fadeIn and fadeOut
 * share pressMark and fadeJob, so each new fade replaces the previous one. draw reads the animated
 * alpha on every frame.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val MinimumPressMillis = 64L

internal class ListDialogChoiceIndicationNode(
    private val interactionSource: InteractionSource,
    private val color: Color,
) : Modifier.Node(), DrawModifierNode {
    val alpha = Animatable(0f)
    private var pressCount = 0
    private var pressMark: TimeMark? = null
    private var fadeJob: Job? = null

    override fun onAttach() {
        // Track active presses so the indication stays visible while any press
        // is still held.
        coroutineScope.launch {
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> {
                        pressCount++
                        if (pressCount == 1) fadeIn()
                    }

                    is PressInteraction.Release,
                    is PressInteraction.Cancel,
                    -> {
                        // The guard keeps the count from going negative when a release or cancel
                        // arrives with no counted press, so the next press still triggers fadeIn.
                        if (pressCount > 0) pressCount--
                        if (pressCount == 0) fadeOut()
                    }
                }
            }
        }
    }

    fun fadeIn() {
        pressMark = TimeSource.Monotonic.markNow()
        fadeJob?.cancel()
        fadeJob =
            coroutineScope.launch {
                alpha.animateTo(1f, tween(180, easing = LinearEasing))
            }
    }

    fun fadeOut() {
        // With no recorded mark, the fallback equals MinimumPressMillis, so no extra delay is
        // applied; for example, a press released after 20 ms waits another 44 ms.
        val pressedMillis = pressMark?.elapsedNow()?.inWholeMilliseconds ?: MinimumPressMillis
        val fadeInJob = fadeJob

        // A quick tap stays visible for the minimum duration,
        // while held choices clear as soon as their press ends.
        fadeJob =
            coroutineScope.launch {
                if (pressedMillis < MinimumPressMillis) {
                    delay(MinimumPressMillis - pressedMillis)
                }
                // The fade-in is cancelled only after the delay, so during a quick tap alpha keeps
                // rising toward 1 before fading out over 360 ms.
                fadeInJob?.cancel()
                alpha.animateTo(0f, tween(360, easing = LinearEasing))
            }
    }

    override fun ContentDrawScope.draw() {
        val feedbackAlpha = alpha.value
        if (feedbackAlpha > 0f) {
            // The rect is drawn before drawContent, so the tint sits beneath the choice's content
            // rather than covering it.
            drawRect(color, alpha = feedbackAlpha.coerceAtMost(1f))
        }
        drawContent()
    }
}
