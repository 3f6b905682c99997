/*
 * Runs the current suspend action callback held in the state, reading it at call time.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State
import kotlin.reflect.KSuspendFunction0
import kotlinx.coroutines.CoroutineScope

internal class SnackbarActionLauncher(
    private val onActionDelegate: State<KSuspendFunction0<Unit>>
) {
    suspend fun launchIn(scope: CoroutineScope) {
        onActionDelegate.value()
    }
}
