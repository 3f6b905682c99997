/*
 * Turns a stream of interaction events into haptic feedback: a press, its release or its
 * cancellation each trigger the Switch effect, and all other interactions are ignored.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import kotlinx.coroutines.flow.FlowCollector

private class InstallLoadProgressCollector(
    private val performHaptic: State<(CouiHapticEffect) -> Unit>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (
            value is PressInteraction.Press ||
            value is PressInteraction.Release ||
            value is PressInteraction.Cancel
        ) {
            // The State is read on every emit, so a callback swapped in after collection started
            // is still used.
            performHaptic.value(CouiHapticEffect.Switch)
        }
    }
}
