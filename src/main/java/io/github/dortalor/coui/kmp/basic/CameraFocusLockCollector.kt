/*
 * Passes each emitted lock state to the callback the State currently holds, so updated lambdas
 * take effect.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class CameraFocusLockCollector(
    private val currentOnLockedChange: State<(Boolean) -> Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        currentOnLockedChange.value(value)
    }
}
