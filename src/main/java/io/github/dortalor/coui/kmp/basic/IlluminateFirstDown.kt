package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.input.pointer.PointerInputChange
import io.github.dortalor.coui.kmp.effect.SpotLightState

/**
 * Lights the spotlight where the first pointer went down, launched like the other spotlight steps.
 */
internal class IlluminateFirstDown(
    private val spotlight: SpotLightState,
    private val down: PointerInputChange,
) {
    suspend operator fun invoke() {
        spotlight.glow(down.position)
    }
}
