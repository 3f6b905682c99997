/*
 * Each emitted target launches its own coroutine in the given scope to call state.showValue.
 * Because of this, emit returns without waiting for the display update.
 */
package io.github.dortalor.coui.kmp.basic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class IntentSliderTargetCollector(
    private val scope: CoroutineScope,
    private val state: IntentSliderState,
) : FlowCollector<Float> {
    override suspend fun emit(target: Float) {
        scope.launch {
            state.showValue(target)
        }
    }
}
