/*
 * Passes each emitted exposure value to the callback the State holds at the moment of emission, so
 * callbacks swapped in later are used.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class CameraFocusExposureCollector(
    private val currentOnExposureChange: State<(Float) -> Unit>,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        currentOnExposureChange.value(value)
    }
}
