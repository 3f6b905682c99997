/*
 * Turns press interactions into a spring-driven press value between 0 and 1 and a light effect.
 * Each Press, Release or Cancel launches both animations in the given scope, so emit does not wait
 * for them, and any other interaction is ignored. A press is dropped while currentAllow is false,
 * but Release and Cancel still animate back to 0.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State
import io.github.dortalor.coui.kmp.effect.pressSpring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PressInteractionCollector<T>(
    private val scope: CoroutineScope,
    private val currentAllow: State<Boolean>,
    private val press: Animatable<Float, AnimationVector1D>,
    private val light: LockLightEffectState,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        val pressed = when (value) {
            is PressInteraction.Press -> true
            is PressInteraction.Release,
            is PressInteraction.Cancel -> false
            else -> return
        }
        if (pressed && !currentAllow.value) return
        val size = LockScreenPasswordInputDefaults.height.value
        // A new animateTo on the same Animatable cancels the one still running, so a quick release
        // interrupts the press spring.
        scope.launch { press.animateTo(if (pressed) 1f else 0f, pressSpring(size, size, pressed)) }
        scope.launch { light.animate(pressed) }
    }
}
