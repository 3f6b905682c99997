/*
 * Captures one pointer position when it is built; invoking it suspends while the spotlight follows
 * that fixed position.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset

import io.github.dortalor.coui.kmp.effect.SpotLightState

internal class FollowSpotlight(
    private val spotlight: SpotLightState,
    private val position: Offset,
) {
    suspend operator fun invoke() {
        spotlight.follow(position)
    }
}
