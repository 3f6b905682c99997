/*
 * Suspending call that removes its single entry from the given host state.
 */
package io.github.dortalor.coui.kmp.basic

internal class SnackbarRemoveEntryAction(
    private val state: SnackbarHostState,
    private val entry: SnackbarHostState.SnackbarEntry,
) {
    suspend operator fun invoke() {
        state.removeEntry(entry)
    }
}
