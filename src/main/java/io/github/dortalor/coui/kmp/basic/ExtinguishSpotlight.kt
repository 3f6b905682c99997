/*
 * Wraps SpotLightState.extinguish in a suspending invoke, so callers can write
 * ExtinguishSpotlight(state)().
 */
package io.github.dortalor.coui.kmp.basic

import io.github.dortalor.coui.kmp.effect.SpotLightState

internal class ExtinguishSpotlight(private val spotlight: SpotLightState) {

    suspend operator fun invoke() {
        spotlight.extinguish()
    }
}
